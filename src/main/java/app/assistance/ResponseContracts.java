/*
 * Builds, once at class initialization, an immutable table that maps each request message class to
 * the response message classes allowed to answer it, and serves lookups from it. buildRegistry
 * fills a temporary HashMap through register. The sets it registers come from small helper
 * builders, and all of them except setOf go through combine, which adds the leaves, any extras and
 * FailureResponse. The finished map is frozen with Map.copyOf into CONTRACTS, and contractsFor
 * reads it by the message's exact runtime class. A duplicate request class during building aborts
 * class initialization, so the table can never hold two contracts for one request.
 */
package app.assistance;

import CommonLibrary.protocol.control.CloseRequest;
import CommonLibrary.protocol.control.CloseResponse;
import CommonLibrary.protocol.control.FailureResponse;
import CommonLibrary.protocol.control.HeartbeatRequest;
import CommonLibrary.protocol.control.HeartbeatResponse;
import CommonLibrary.protocol.control.HelloRequest;
import CommonLibrary.protocol.control.HelloResponse;

import app.net.responses.AccountAreaAttributeUpdatedResponse;
import app.net.responses.AccountAreaAttributesResponse;
import app.net.responses.AccountDeletedResponse;
import app.net.responses.AcknowledgementResponse;
import app.net.responses.AnonymousLastSeenStatusResponse;
import app.net.responses.AvatarSkyboxesResponse;
import app.net.responses.BlockUserResponse;
import app.net.responses.BlockedUsersResponse;
import app.net.responses.ContactListResponse;
import app.net.responses.ContentBlockStreamItemResponse;
import app.net.responses.CreateRoomErrorResponse;
import app.net.responses.CreateRoomResponse;
import app.net.responses.EmptyResponse;
import app.net.responses.FeedUserIdsResponse;
import app.net.responses.FollowListResponse;
import app.net.responses.FollowedUserIdsResponse;
import app.net.responses.FriendInviteEventResponse;
import app.net.responses.FriendsForMeResponse;
import app.net.responses.IdListResponse;
import app.net.responses.JoinRoomResponse;
import app.net.responses.LastSeenStatusResponse;
import app.net.responses.LobbyEventResponse;
import app.net.responses.MessageSearchResponse;
import app.net.responses.MuteRoomResponse;
import app.net.responses.PartialLookupResponse;
import app.net.responses.PendingFriendInvitesForMeResponse;
import app.net.responses.PendingFriendInvitesSentByMeResponse;
import app.net.responses.PersonEventResponse;
import app.net.responses.PersonInfoResponse;
import app.net.responses.PlayerLiveStreamsResponse;
import app.net.responses.PostContentResponse;
import app.net.responses.ProfileResponse;
import app.net.responses.PublicSkyboxesResponse;
import app.net.responses.RecentlyActiveUsersResponse;
import app.net.responses.ReportUserResponse;
import app.net.responses.RoomEventResponse;
import app.net.responses.RoomIdsResponse;
import app.net.responses.RoomInfoResponse;
import app.net.responses.RoomInviteResponse;
import app.net.responses.RoomMessagesResponse;
import app.net.responses.RoomsResponse;
import app.net.responses.SendMessageResponse;
import app.net.responses.SkyboxDetailsResponse;
import app.net.responses.SuggestionsResponse;
import app.net.responses.TransactionBatchResponse;
import app.net.responses.TransactionEventResponse;
import app.net.responses.UnblockUserResponse;
import app.net.responses.UserIdsToFollowResponse;
import app.net.responses.UserLiveStreamResponse;
import app.net.responses.UserMapResponse;
import app.net.responses.UserNameAccountAreaAttributesResponse;
import app.net.responses.UserNamesAndIdsResponse;
import app.net.responses.UserPublicSkyboxesResponse;
import app.net.responses.session.ClientServerEchoesResponse;
import app.net.responses.session.LoginResponse;
import app.net.responses.session.MessagesAcknowledgedResponse;
import app.net.responses.session.MultideviceMessageSentResponse;
import app.net.responses.session.NextMessagesResponse;
import app.net.responses.session.SessionCursorResponse;
import app.net.responses.session.SessionOpenedResponse;
import app.net.responses.session.SessionPausedResponse;
import app.net.responses.session.TransactionCompletedResponse;
import app.net.responses.session.UnsubscribedResponse;

import app.net.requests.AcceptFriendInviteRequest;
import app.net.requests.BlockUserRequest;
import app.net.requests.CreateRoomRequest;
import app.net.requests.DeleteAccountRequest;
import app.net.requests.DeleteMessageRequest;
import app.net.requests.DeletePersonalAvatarRequest;
import app.net.requests.EditMessageRequest;
import app.net.requests.FollowUserRequest;
import app.net.requests.GetPostContentRequest;
import app.net.requests.GetRoomMessagesAboveRequest;
import app.net.requests.InviteToRoomRequest;
import app.net.requests.JoinRoomRequest;
import app.net.requests.LeaveRoomRequest;
import app.net.requests.ListenToFriendInvitesRequest;
import app.net.requests.ListenToLobbyRequest;
import app.net.requests.ListenToPersonRequest;
import app.net.requests.ListenToRoomRequest;
import app.net.requests.ListenToTransactionRequest;
import app.net.requests.ListenToTransactionsRequest;
import app.net.requests.LogoutRequest;
import app.requests.LookupBlockedUsersRequest;
import app.net.requests.LookupContactBookRequest;
import app.requests.LookupFeedUserIdsRequest;
import app.requests.LookupFollowedUserIdsRequest;
import app.net.requests.LookupFollowedUserNamesAndIdsRequest;
import app.requests.LookupFriendsForMeRequest;
import app.net.requests.LookupIdsOfUsersToFollowRequest;
import app.net.requests.LookupJoinedRoomIdsRequest;
import app.requests.LookupPendingFriendInvitesForMeRequest;
import app.requests.LookupPendingFriendInvitesSentByMeRequest;
import app.net.requests.LookupPersonalAvatarsRequest;
import app.net.requests.LookupPlayerLastSeenStatusAnonymouslyRequest;
import app.net.requests.LookupPlayerLastSeenStatusRequest;
import app.net.requests.LookupPlayerLiveStreamsRequest;
import app.net.requests.LookupProfileRequest;
import app.net.requests.LookupPublicSkyboxesForUserIdRequest;
import app.net.requests.LookupPublicSkyboxesRequest;
import app.net.requests.LookupRecentlyActiveUsersRequest;
import app.net.requests.LookupRoomInfoRequest;
import app.net.requests.LookupRoomsForUserIdRequest;
import app.net.requests.LookupRoomsRequest;
import app.net.requests.LookupSkyboxDetailsRequest;
import app.net.requests.LookupSkyboxesForPersonalAvatarsRequest;
import app.net.requests.LookupSuggestionsRequest;
import app.net.requests.LookupUserAccountAreaAttributesForUserNameRequest;
import app.net.requests.LookupUserAccountAreaAttributesRequest;
import app.net.requests.LookupUserLiveStreamRequest;
import app.net.requests.LookupUserMapRequest;
import app.net.requests.LookupUserNamesAndIdsForIdsRequest;
import app.net.requests.LookupUserNamesAndIdsRequest;
import app.net.requests.MuteRoomRequest;
import app.net.requests.RegisterDeviceRequest;
import app.net.requests.RemoveFriendRequest;
import app.net.requests.RenamePersonalAvatarRequest;
import app.net.requests.ReportUserRequest;
import app.net.requests.SearchMessagesInRoomRequest;
import app.net.requests.SelectPersonalAvatarRequest;
import app.net.requests.SendFriendInviteRequest;
import app.net.requests.SendMessageRequest;
import app.net.requests.SetPersonalAvatarRequest;
import app.net.requests.SetStatusRequest;
import app.net.requests.UnblockUserRequest;
import app.net.requests.UnfollowUserRequest;
import app.net.requests.UnregisterDeviceRequest;
import app.net.requests.UpdateAccountAreaAttributeRequest;
import app.net.requests.UpdateProfileRequest;
import app.net.requests.session.AcknowledgeMessagesRequest;
import app.net.requests.session.BeginTransactionRequest;
import app.net.requests.session.CancelTransactionRequest;
import app.net.requests.session.ChangePasswordRequest;
import app.net.requests.session.CloseSessionRequest;
import app.net.requests.session.CompleteTransactionRequest;
import app.net.requests.session.DeleteSessionMessagesRequest;
import app.net.requests.session.GenerateCursorForActiveSessionsRequest;
import app.net.requests.session.GetClientServerEchoesRequest;
import app.net.requests.session.KeepSessionAliveRequest;
import app.net.requests.session.ListenToNextNMessagesRequest;
import app.net.requests.session.LoginUsingPasswordRequest;
import app.net.requests.session.LogoutSessionRequest;
import app.net.requests.session.MarkMessagesReadRequest;
import app.net.requests.session.OpenSessionRequest;
import app.net.requests.session.PasswordChangedForAuthenticatedPersonRequest;
import app.net.requests.session.PauseMessageListeningSessionRequest;
import app.net.requests.session.RestoreSessionRequest;
import app.net.requests.session.ResumeMessageListeningSessionRequest;
import app.net.requests.session.RevokeSessionRequest;
import app.net.requests.session.SendMessageMultideviceRequest;
import app.net.requests.session.SubscribeToMessagesRequest;
import app.net.requests.session.UnsubscribeFromSubscribedMessagesRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps each request class to the set of response classes that may answer it.
 */
final class ResponseContracts {
	
	/**
	 * Built eagerly when the class initializes. If buildRegistry throws, for example on a
	 * duplicate registration, class initialization fails and every later use of ResponseContracts
	 * fails too, so a bad registration shows up on first touch rather than at lookup time.
	 */
	private static final Map<Class<? extends CommonLibrary.Serialization.Message>, Set<Class<? extends CommonLibrary.Serialization.Message>>> CONTRACTS = buildRegistry();
	
	/**
	 * Private so the class stays a static holder that is never instantiated.
	 */
	private ResponseContracts() {
	}
	
	/**
	 * Returns the accepted response set for the supplied request message.
	 * @throws IllegalArgumentException if the message is {@code null} or its class has no contract.
	 */
	static Set<Class<? extends CommonLibrary.Serialization.Message>> contractsFor(CommonLibrary.Serialization.Message message) {
		// Null is rejected explicitly, so callers get the same IllegalArgumentException type as
		// for an unregistered class instead of a NullPointerException from getClass.
		if(message==null) {
			throw new IllegalArgumentException("No response contract registered for null");
		}
		// The lookup uses the exact runtime class, not assignability. A subclass of a registered
		// request, including an anonymous one, finds no entry and falls through to the exception.
		// The returned set is immutable and may be the same instance shared by several request
		// classes registered in one call.
		Set<Class<? extends CommonLibrary.Serialization.Message>> set = CONTRACTS.get(message.getClass());
		if(set!=null) return set;
		// Reaching here means the class has no register line in buildRegistry, so every new
		// request type needs one before it can be looked up.
		throw new IllegalArgumentException(
				"No response contract registered for " + message.getClass().getName()
		);
	}
	
	/** The request classes that have a registered contract. */
	static Set<Class<? extends CommonLibrary.Serialization.Message>> allResponseTypes() {
		// This is the key set of an unmodifiable map, so callers cannot add or remove contracts
		// through it.
		return CONTRACTS.keySet();
	}
	
	/**
	 * Each register call maps one or more request classes to a single accepted set, and the chosen
	 * helper decides the common extras. setOf adds nothing and withDefault adds only
	 * FailureResponse. withBase and withBaseAlt add AcknowledgementResponse, EmptyResponse and
	 * FailureResponse. withPartialLookup, withIdList, withFollowList and withContactList add one
	 * list-style response on top of those.
	 */
	private static Map<Class<? extends CommonLibrary.Serialization.Message>, Set<Class<? extends CommonLibrary.Serialization.Message>>> buildRegistry() {
		HashMap<Class<? extends CommonLibrary.Serialization.Message>, Set<Class<? extends CommonLibrary.Serialization.Message>>> map = new HashMap<>();
		// The three control requests use setOf, so each set holds exactly the one named response
		// and, unlike every combine-based set, does not include FailureResponse.
		register(map, setOf(HelloResponse.class), HelloRequest.class);
		register(map, setOf(HeartbeatResponse.class), HeartbeatRequest.class);
		register(map, setOf(CloseResponse.class), CloseRequest.class);
		// withDefault gives the leaves plus FailureResponse only, here {JoinRoomResponse,
		// FailureResponse}, so neither AcknowledgementResponse nor EmptyResponse is accepted.
		register(map, withDefault(JoinRoomResponse.class), JoinRoomRequest.class);
		// With two leaves the set has three members: CreateRoomResponse, CreateRoomErrorResponse
		// and FailureResponse.
		register(map, withDefault(CreateRoomResponse.class, CreateRoomErrorResponse.class), CreateRoomRequest.class);
		// Worked withBase example: the set is {SendMessageResponse, AcknowledgementResponse,
		// EmptyResponse, FailureResponse}, four classes.
		register(map, withBase(SendMessageResponse.class), SendMessageRequest.class);
		// AcknowledgementResponse is passed as a leaf because withDefault does not add it. The set
		// is {TransactionEventResponse, AcknowledgementResponse, FailureResponse}.
		register(map, withDefault(TransactionEventResponse.class, AcknowledgementResponse.class), ListenToTransactionRequest.class);
		register(map, withBase(RoomEventResponse.class), ListenToRoomRequest.class);
		register(map, withBase(TransactionBatchResponse.class), ListenToTransactionsRequest.class);
		register(map, withBase(PersonInfoResponse.class, PersonEventResponse.class), ListenToPersonRequest.class);
		register(map, withDefault(LobbyEventResponse.class), ListenToLobbyRequest.class);
		register(map, withDefault(FriendInviteEventResponse.class), ListenToFriendInvitesRequest.class);
		register(map, withBase(RoomInfoResponse.class), LookupRoomInfoRequest.class);
		register(map, withBase(ProfileResponse.class), LookupProfileRequest.class);
		register(map, withBase(AccountDeletedResponse.class), DeleteAccountRequest.class);
		// AcknowledgementResponse and EmptyResponse are listed as leaves for the same reason,
		// which gives four members once FailureResponse is added.
		register(map, withDefault(RoomInviteResponse.class, AcknowledgementResponse.class, EmptyResponse.class), InviteToRoomRequest.class);
		register(map, withBase(RoomsResponse.class), LookupRoomsRequest.class);
		register(map, withBase(SuggestionsResponse.class), LookupSuggestionsRequest.class);
		// DirectContentBlock, the receive-side block type, is accepted alongside
		// ContentBlockStreamItemResponse, so a response of either block class passes the contract
		// check for post content.
		register(map, withBase(PostContentResponse.class, DirectContentBlock.class, ContentBlockStreamItemResponse.class), GetPostContentRequest.class);
		register(map, withBase(RoomMessagesResponse.class), GetRoomMessagesAboveRequest.class);
		register(map, withBase(MessageSearchResponse.class), SearchMessagesInRoomRequest.class);
		register(map, withBase(UserLiveStreamResponse.class), LookupUserLiveStreamRequest.class);
		register(map, withBase(PlayerLiveStreamsResponse.class), LookupPlayerLiveStreamsRequest.class);
		register(map, withBase(AccountAreaAttributesResponse.class), LookupUserAccountAreaAttributesRequest.class);
		register(map, withBase(UserNameAccountAreaAttributesResponse.class), LookupUserAccountAreaAttributesForUserNameRequest.class);
		register(map, withBase(AccountAreaAttributeUpdatedResponse.class), UpdateAccountAreaAttributeRequest.class);
		register(map, withBase(UserMapResponse.class), LookupUserMapRequest.class);
		register(map, withBase(RecentlyActiveUsersResponse.class), LookupRecentlyActiveUsersRequest.class);
		// withPartialLookup gives five members here: the leaf, AcknowledgementResponse,
		// PartialLookupResponse, EmptyResponse and FailureResponse.
		register(map, withPartialLookup(UserPublicSkyboxesResponse.class), LookupPublicSkyboxesForUserIdRequest.class);
		register(map, withPartialLookup(SkyboxDetailsResponse.class), LookupSkyboxDetailsRequest.class);
		register(map, withPartialLookup(PublicSkyboxesResponse.class), LookupPublicSkyboxesRequest.class);
		register(map, withPartialLookup(LastSeenStatusResponse.class), LookupPlayerLastSeenStatusRequest.class);
		register(map, withPartialLookup(AnonymousLastSeenStatusResponse.class), LookupPlayerLastSeenStatusAnonymouslyRequest.class);
		register(map, withPartialLookup(AvatarSkyboxesResponse.class), LookupSkyboxesForPersonalAvatarsRequest.class);
		// The leaf EmptyResponse is also one of the helper's extras, and combine's HashSet drops
		// the duplicate, leaving four members. All five avatar requests share this single set
		// instance.
		register(map, withPartialLookup(EmptyResponse.class), LookupPersonalAvatarsRequest.class, SetPersonalAvatarRequest.class, DeletePersonalAvatarRequest.class, RenamePersonalAvatarRequest.class, SelectPersonalAvatarRequest.class);
		// register stores the same set instance under both request classes. Sharing is harmless
		// because the set is unmodifiable.
		register(map, withIdList(RoomIdsResponse.class), LookupRoomsForUserIdRequest.class, LookupJoinedRoomIdsRequest.class);
		register(map, withIdList(PendingFriendInvitesForMeResponse.class), LookupPendingFriendInvitesForMeRequest.class);
		register(map, withIdList(PendingFriendInvitesSentByMeResponse.class), LookupPendingFriendInvitesSentByMeRequest.class);
		register(map, withIdList(FriendsForMeResponse.class), LookupFriendsForMeRequest.class);
		// The leaf EmptyResponse again collapses into the extras, so the three friend requests
		// accept {EmptyResponse, AcknowledgementResponse, IdListResponse, FailureResponse}.
		register(map, withIdList(EmptyResponse.class), SendFriendInviteRequest.class, AcceptFriendInviteRequest.class, RemoveFriendRequest.class);
		// The same deduplication applies, giving four members with FollowListResponse as the
		// list-style response.
		register(map, withFollowList(EmptyResponse.class), LookupFollowedUserNamesAndIdsRequest.class, FollowUserRequest.class);
		register(map, withFollowList(FollowedUserIdsResponse.class), LookupFollowedUserIdsRequest.class);
		register(map, withFollowList(UserIdsToFollowResponse.class), LookupIdsOfUsersToFollowRequest.class);
		register(map, withFollowList(FeedUserIdsResponse.class), LookupFeedUserIdsRequest.class);
		// The same deduplication applies, giving four members with ContactListResponse as the
		// list-style response.
		register(map, withContactList(EmptyResponse.class), LookupUserNamesAndIdsRequest.class, LookupContactBookRequest.class);
		register(map, withContactList(BlockedUsersResponse.class), LookupBlockedUsersRequest.class);
		register(map, withContactList(UserNamesAndIdsResponse.class), LookupUserNamesAndIdsForIdsRequest.class);
		register(map, withBase(ReportUserResponse.class), ReportUserRequest.class);
		register(map, withBase(BlockUserResponse.class), BlockUserRequest.class);
		register(map, withBase(UnblockUserResponse.class), UnblockUserRequest.class);
		register(map, withBase(MuteRoomResponse.class), MuteRoomRequest.class);
		// Seven requests whose only specific answer is EmptyResponse. After deduplication the
		// shared set is {EmptyResponse, AcknowledgementResponse, FailureResponse}.
		register(map, withBase(EmptyResponse.class), LeaveRoomRequest.class, DeleteMessageRequest.class, EditMessageRequest.class, SetStatusRequest.class, LogoutRequest.class, UnfollowUserRequest.class, UpdateProfileRequest.class);
		// Example: the set is {LoginResponse, EmptyResponse, AcknowledgementResponse,
		// FailureResponse}.
		register(map, withBaseAlt(LoginResponse.class), LoginUsingPasswordRequest.class);
		register(map, withBaseAlt(UserNameAccountAreaAttributesResponse.class), RestoreSessionRequest.class);
		register(map, withBaseAlt(AccountAreaAttributesResponse.class), PasswordChangedForAuthenticatedPersonRequest.class);
		register(map, withBaseAlt(SessionOpenedResponse.class), OpenSessionRequest.class);
		register(map, withBaseAlt(SessionPausedResponse.class), PauseMessageListeningSessionRequest.class);
		register(map, withBaseAlt(ClientServerEchoesResponse.class), GetClientServerEchoesRequest.class);
		register(map, withBaseAlt(MultideviceMessageSentResponse.class), SendMessageMultideviceRequest.class);
		register(map, withBaseAlt(SessionCursorResponse.class), GenerateCursorForActiveSessionsRequest.class);
		register(map, withBaseAlt(TransactionCompletedResponse.class), CompleteTransactionRequest.class);
		register(map, withBaseAlt(MessagesAcknowledgedResponse.class), AcknowledgeMessagesRequest.class);
		register(map, withBaseAlt(UnsubscribedResponse.class), UnsubscribeFromSubscribedMessagesRequest.class);
		register(map, withBaseAlt(NextMessagesResponse.class), ListenToNextNMessagesRequest.class);
		// Thirteen session requests share one three-member set, because the leaf EmptyResponse
		// merges with the extras.
		register(map, withBaseAlt(EmptyResponse.class), CloseSessionRequest.class, ResumeMessageListeningSessionRequest.class, SubscribeToMessagesRequest.class, MarkMessagesReadRequest.class, CancelTransactionRequest.class, BeginTransactionRequest.class, ChangePasswordRequest.class, LogoutSessionRequest.class, RevokeSessionRequest.class, KeepSessionAliveRequest.class, RegisterDeviceRequest.class, UnregisterDeviceRequest.class, DeleteSessionMessagesRequest.class);
		// Map.copyOf returns an unmodifiable map and rejects null keys or values, so the contracts
		// cannot change after initialization. The mutable HashMap is not kept.
		return Map.copyOf(map);
	}
	
	@SafeVarargs
	private static void register(Map<Class<? extends CommonLibrary.Serialization.Message>, Set<Class<? extends CommonLibrary.Serialization.Message>>> build,
	                             Set<Class<? extends CommonLibrary.Serialization.Message>> contracts,
	                             Class<? extends CommonLibrary.Serialization.Message>... request) {
		for(Class<? extends CommonLibrary.Serialization.Message> requestClass : request) {
			// putIfAbsent inserts and detects an earlier entry in one step. A non-null prior means
			// the class was already registered, and the exception aborts building rather than
			// silently replacing the earlier contract.
			Set<Class<? extends CommonLibrary.Serialization.Message>> prior = build.putIfAbsent(requestClass, contracts);
			if(prior!=null) {
				throw new IllegalStateException(
						"Duplicate response contract registered for " + requestClass.getName()
				);
			}
		}
	}
	
	@SafeVarargs
	private static Set<Class<? extends CommonLibrary.Serialization.Message>> setOf(Class<? extends CommonLibrary.Serialization.Message>... leaf) {
		// Set.of throws on null or duplicate elements. This path never adds FailureResponse,
		// unlike combine.
		return Set.of(leaf);
	}
	
	@SafeVarargs
	private static Set<Class<? extends CommonLibrary.Serialization.Message>> withDefault(Class<? extends CommonLibrary.Serialization.Message>... leaf) {
		// No extras are passed, so the result is the leaves plus FailureResponse.
		return combine(leaf);
	}
	
	@SafeVarargs
	private static Set<Class<? extends CommonLibrary.Serialization.Message>> withBase(Class<? extends CommonLibrary.Serialization.Message>... leaf) {
		// These baseline extras are shared by every withBase contract, so changing them here
		// changes all of those requests at once.
		return combine(leaf, AcknowledgementResponse.class, EmptyResponse.class);
	}
	
	@SafeVarargs
	private static Set<Class<? extends CommonLibrary.Serialization.Message>> withPartialLookup(Class<? extends CommonLibrary.Serialization.Message>... leaf) {
		// Same pattern as withBase with PartialLookupResponse added. withIdList, withFollowList
		// and withContactList below each add their own list response the same way.
		return combine(leaf, AcknowledgementResponse.class, PartialLookupResponse.class, EmptyResponse.class);
	}
	
	@SafeVarargs
	private static Set<Class<? extends CommonLibrary.Serialization.Message>> withIdList(Class<? extends CommonLibrary.Serialization.Message>... leaf) {
		return combine(leaf, AcknowledgementResponse.class, IdListResponse.class, EmptyResponse.class);
	}
	
	@SafeVarargs
	private static Set<Class<? extends CommonLibrary.Serialization.Message>> withFollowList(Class<? extends CommonLibrary.Serialization.Message>... leaf) {
		return combine(leaf, AcknowledgementResponse.class, FollowListResponse.class, EmptyResponse.class);
	}
	
	@SafeVarargs
	private static Set<Class<? extends CommonLibrary.Serialization.Message>> withContactList(Class<? extends CommonLibrary.Serialization.Message>... leaf) {
		return combine(leaf, AcknowledgementResponse.class, ContactListResponse.class, EmptyResponse.class);
	}
	
	/**
	 * Set of {@code leaf} plus {@link EmptyResponse} and {@link AcknowledgementResponse}.
	 */
	@SafeVarargs
	private static Set<Class<? extends CommonLibrary.Serialization.Message>> withBaseAlt(Class<? extends CommonLibrary.Serialization.Message>... leaf) {
		// Passes the same extras as withBase in swapped order. Because the result is a set, both
		// helpers produce equal contracts for the same leaf.
		return combine(leaf, EmptyResponse.class, AcknowledgementResponse.class);
	}
	
	/** Combines the supplied {@code leaf} classes with the given extra classes, deduping. */
	@SafeVarargs
	private static Set<Class<? extends CommonLibrary.Serialization.Message>> combine(
			Class<? extends CommonLibrary.Serialization.Message>[] leaf,
			Class<? extends CommonLibrary.Serialization.Message>... intermediate) {
		// A HashSet gathers leaves and extras first, so a class passed both ways, such as
		// EmptyResponse, collapses to one entry without error.
		HashSet<Class<? extends CommonLibrary.Serialization.Message>> set = new HashSet<>();
		Collections.addAll(set, leaf);
		// Sets ignore order and duplicates, so it makes no difference whether a class arrives as a
		// leaf or as an extra.
		Collections.addAll(set, intermediate);
		// The failure response is accepted for every request.
		set.add(FailureResponse.class);
		// Set.copyOf returns an unmodifiable copy and throws NullPointerException on a null
		// element, so a registered contract cannot be changed later.
		return Set.copyOf(set);
	}
}
