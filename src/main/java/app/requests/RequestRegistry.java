/*
 * Builds the table that maps each wire id to a request class, an encryption mode, a boolean flag,
 * an optional executor pool and the static readFrom used to decode its body. All registration
 * happens in the constructor under the registry name "Requests". The shared ids 0–2 come first,
 * then application ids 3–69 and administrative ids 100–125. Ids are cast to short, and the
 * numbering has gaps, so an id cannot be inferred from its position in the list. Calls that leave
 * out the pool argument go through a different register overload.
 */
package app.requests;

import CommonLibrary.Serialization.ExecutorPool;
import CommonLibrary.Serialization.MessageRegistry;
import CommonLibrary.crypto.EncryptionMode;
import CommonLibrary.protocol.common.UnencryptedRequest0;
import CommonLibrary.protocol.common.UnencryptedRequest1;
import CommonLibrary.protocol.common.UnencryptedRequest2;

/**
 * Adds no methods of its own; anything beyond the constructor's registrations is inherited from
 * MessageRegistry.
 */
public class RequestRegistry extends MessageRegistry {

	public RequestRegistry() {
		// Java allows nothing ahead of the super call, so the registry is named before any
		// register call runs.
		super("Requests");

		// Common
		register(UnencryptedRequest0.class, (short) 0, EncryptionMode.UNENCRYPTED, false, UnencryptedRequest0::readFrom);
		// Ids 0–2 are the only entries registered UNENCRYPTED, and their classes come from the
		// CommonLibrary common protocol package rather than app.requests.
		register(UnencryptedRequest1.class, (short) 1, EncryptionMode.UNENCRYPTED, false, UnencryptedRequest1::readFrom);
		register(UnencryptedRequest2.class, (short) 2, EncryptionMode.UNENCRYPTED, false, UnencryptedRequest2::readFrom);

		// The UNAUTHENTICATED_POOL entries (ids 3, 4, 5, 10, 11 and 46) all pass false for the
		// flag and name their executor explicitly, yet still use SYMMETRICAL mode.
		register(UnauthenticatedRequest3.class, (short) 3, EncryptionMode.SYMMETRICAL, false, ExecutorPool.UNAUTHENTICATED_POOL, UnauthenticatedRequest3::readFrom);

		register(UnauthenticatedRequest4.class, (short) 4, EncryptionMode.SYMMETRICAL, false, ExecutorPool.UNAUTHENTICATED_POOL, UnauthenticatedRequest4::readFrom);

		register(UnauthenticatedRequest5.class, (short) 5, EncryptionMode.SYMMETRICAL, false, ExecutorPool.UNAUTHENTICATED_POOL, UnauthenticatedRequest5::readFrom);

		// Request6 passes false like the unauthenticated entries but names no pool. Outside ids
		// 0–2, only ids 6 and 69 pass false without a pool; every other entry without a pool
		// passes true.
		register(Request6.class, (short) 6, EncryptionMode.SYMMETRICAL, false, Request6::readFrom);
		register(Request7.class, (short) 7, EncryptionMode.SYMMETRICAL, true, Request7::readFrom);

		register(Request8.class, (short) 8, EncryptionMode.SYMMETRICAL, true, Request8::readFrom);
		// From here on, most entries pass true and rely on the overload without an executor
		// argument.
		register(Request9.class, (short) 9, EncryptionMode.SYMMETRICAL, true, Request9::readFrom);

		register(UnauthenticatedRequest10.class, (short) 10, EncryptionMode.SYMMETRICAL, false, ExecutorPool.UNAUTHENTICATED_POOL, UnauthenticatedRequest10::readFrom);

		register(UnauthenticatedRequest11.class, (short) 11, EncryptionMode.SYMMETRICAL, false, ExecutorPool.UNAUTHENTICATED_POOL, UnauthenticatedRequest11::readFrom);

		// Ids 12, 15, 16 and 19 are never registered, so the sequence through 20 is not
		// contiguous.
		register(Request13.class, (short) 13, EncryptionMode.SYMMETRICAL, true, Request13::readFrom);

		register(Request14.class, (short) 14, EncryptionMode.SYMMETRICAL, true, Request14::readFrom);

		register(Request17.class, (short) 17, EncryptionMode.SYMMETRICAL, true, Request17::readFrom);
		register(Request18.class, (short) 18, EncryptionMode.SYMMETRICAL, true, Request18::readFrom);
		register(Request20.class, (short) 20, EncryptionMode.SYMMETRICAL, true, Request20::readFrom);

		register(Request21.class, (short) 21, EncryptionMode.SYMMETRICAL, true, Request21::readFrom);
		register(Request22.class, (short) 22, EncryptionMode.SYMMETRICAL, true, Request22::readFrom);
		register(Request23.class, (short) 23, EncryptionMode.SYMMETRICAL, true, Request23::readFrom);

		register(Request24.class, (short) 24, EncryptionMode.SYMMETRICAL, true, Request24::readFrom);
		register(Request25.class, (short) 25, EncryptionMode.SYMMETRICAL, true, Request25::readFrom);
		register(Request26.class, (short) 26, EncryptionMode.SYMMETRICAL, true, Request26::readFrom);
		register(Request27.class, (short) 27, EncryptionMode.SYMMETRICAL, true, Request27::readFrom);
		register(Request28.class, (short) 28, EncryptionMode.SYMMETRICAL, true, Request28::readFrom);

		register(Request29.class, (short) 29, EncryptionMode.SYMMETRICAL, true, Request29::readFrom);
		register(Request30.class, (short) 30, EncryptionMode.SYMMETRICAL, true, Request30::readFrom);
		register(Request31.class, (short) 31, EncryptionMode.SYMMETRICAL, true, Request31::readFrom);
		register(Request32.class, (short) 32, EncryptionMode.SYMMETRICAL, true, Request32::readFrom);

		register(Request33.class, (short) 33, EncryptionMode.SYMMETRICAL, true, Request33::readFrom);
		register(Request34.class, (short) 34, EncryptionMode.SYMMETRICAL, true, Request34::readFrom);
		register(Request35.class, (short) 35, EncryptionMode.SYMMETRICAL, true, Request35::readFrom);
		register(Request36.class, (short) 36, EncryptionMode.SYMMETRICAL, true, Request36::readFrom);
		register(Request37.class, (short) 37, EncryptionMode.SYMMETRICAL, true, Request37::readFrom);
		register(Request38.class, (short) 38, EncryptionMode.SYMMETRICAL, true, Request38::readFrom);
		register(Request39.class, (short) 39, EncryptionMode.SYMMETRICAL, true, Request39::readFrom);

		// Ids 40, 41, 44, 48, 54, 61, 63 and 67 map to the body-less records in this package,
		// whose readFrom ignores the buffer. Adding fields to one of those records changes what
		// its id decodes.
		register(LookupPendingFriendInvitesForMeRequest.class, (short) 40, EncryptionMode.SYMMETRICAL, true, LookupPendingFriendInvitesForMeRequest::readFrom);
		register(LookupPendingFriendInvitesSentByMeRequest.class, (short) 41, EncryptionMode.SYMMETRICAL, true, LookupPendingFriendInvitesSentByMeRequest::readFrom);

		register(Request42.class, (short) 42, EncryptionMode.SYMMETRICAL, true, Request42::readFrom);
		register(Request43.class, (short) 43, EncryptionMode.SYMMETRICAL, true, Request43::readFrom);
		register(LookupFriendsForMeRequest.class, (short) 44, EncryptionMode.SYMMETRICAL, true, LookupFriendsForMeRequest::readFrom);

		register(Request45.class, (short) 45, EncryptionMode.SYMMETRICAL, true, Request45::readFrom);
		// Id 46 is the last UNAUTHENTICATED_POOL entry and sits between ids 45 and 47, which pass
		// true. Pool and flag therefore follow each class, not an id range.
		register(UnauthenticatedRequest46.class, (short) 46, EncryptionMode.SYMMETRICAL, false, ExecutorPool.UNAUTHENTICATED_POOL, UnauthenticatedRequest46::readFrom);

		register(Request47.class, (short) 47, EncryptionMode.SYMMETRICAL, true, Request47::readFrom);

		// Of the body-less records registered here, only EmptyLookupRequest does not override
		// toString, so it prints in the record's generated form.
		register(EmptyLookupRequest.class, (short) 48, EncryptionMode.SYMMETRICAL, true, EmptyLookupRequest::readFrom);
		register(Request49.class, (short) 49, EncryptionMode.SYMMETRICAL, true, Request49::readFrom);
		register(Request50.class, (short) 50, EncryptionMode.SYMMETRICAL, true, Request50::readFrom);

		register(Request51.class, (short) 51, EncryptionMode.SYMMETRICAL, true, Request51::readFrom);

		register(Request52.class, (short) 52, EncryptionMode.SYMMETRICAL, true, Request52::readFrom);

		register(Request53.class, (short) 53, EncryptionMode.SYMMETRICAL, true, Request53::readFrom);
		register(LookupBlockedUsersRequest.class, (short) 54, EncryptionMode.SYMMETRICAL, true, LookupBlockedUsersRequest::readFrom);

		register(Request55.class, (short) 55, EncryptionMode.SYMMETRICAL, true, Request55::readFrom);
		register(Request56.class, (short) 56, EncryptionMode.SYMMETRICAL, true, Request56::readFrom);
		register(Request57.class, (short) 57, EncryptionMode.SYMMETRICAL, true, Request57::readFrom);
		register(Request58.class, (short) 58, EncryptionMode.SYMMETRICAL, true, Request58::readFrom);
		register(Request59.class, (short) 59, EncryptionMode.SYMMETRICAL, true, Request59::readFrom);
		register(Request60.class, (short) 60, EncryptionMode.SYMMETRICAL, true, Request60::readFrom);
		register(LookupFollowedUserIdsRequest.class, (short) 61, EncryptionMode.SYMMETRICAL, true, LookupFollowedUserIdsRequest::readFrom);
		register(Request62.class, (short) 62, EncryptionMode.SYMMETRICAL, true, Request62::readFrom);

		register(LookupFeedUserIdsRequest.class, (short) 63, EncryptionMode.SYMMETRICAL, true, LookupFeedUserIdsRequest::readFrom);

		register(Request64.class, (short) 64, EncryptionMode.SYMMETRICAL, true, Request64::readFrom);

		// Id 65 is the only entry that names ExecutorPool.BLOCKING_IO; it passes true like the
		// entries around it.
		register(BlockingIoRequest65.class, (short) 65, EncryptionMode.SYMMETRICAL, true, ExecutorPool.BLOCKING_IO, BlockingIoRequest65::readFrom);

		register(Request66.class, (short) 66, EncryptionMode.SYMMETRICAL, true, Request66::readFrom);

		// GetOwnSaltRequest's toString returns its bare name, without the {} suffix used by the
		// other body-less records.
		register(GetOwnSaltRequest.class, (short) 67, EncryptionMode.SYMMETRICAL, true, GetOwnSaltRequest::readFrom);
		register(Request68.class, (short) 68, EncryptionMode.SYMMETRICAL, true, Request68::readFrom);
		// Last non-admin id; ids 70 to 99 are unused before the admin block starts at 100.
		register(Request69.class, (short) 69, EncryptionMode.SYMMETRICAL, false, Request69::readFrom);

		// Admin
		register(app.requests.admin.AdminRequest100.class, (short) 100, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest100::readFrom);
		// Admin classes 100–117 and 121–125 are written fully qualified because app.requests.admin
		// is not imported. Each of them names ExecutorPool.ADMIN_POOL and passes true.
		register(app.requests.admin.AdminRequest101.class, (short) 101, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest101::readFrom);
		register(app.requests.admin.AdminRequest102.class, (short) 102, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest102::readFrom);
		register(app.requests.admin.AdminRequest103.class, (short) 103, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest103::readFrom);
		register(app.requests.admin.AdminRequest104.class, (short) 104, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest104::readFrom);
		register(app.requests.admin.AdminRequest105.class, (short) 105, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest105::readFrom);
		register(app.requests.admin.AdminRequest106.class, (short) 106, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest106::readFrom);
		register(app.requests.admin.AdminRequest107.class, (short) 107, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest107::readFrom);
		register(app.requests.admin.AdminRequest108.class, (short) 108, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest108::readFrom);
		register(app.requests.admin.AdminRequest109.class, (short) 109, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest109::readFrom);
		register(app.requests.admin.AdminRequest110.class, (short) 110, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest110::readFrom);
		register(app.requests.admin.AdminRequest111.class, (short) 111, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest111::readFrom);
		register(app.requests.admin.AdminRequest112.class, (short) 112, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest112::readFrom);
		register(app.requests.admin.AdminRequest113.class, (short) 113, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest113::readFrom);
		register(app.requests.admin.AdminRequest114.class, (short) 114, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest114::readFrom);
		register(app.requests.admin.AdminRequest115.class, (short) 115, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest115::readFrom);
		register(app.requests.admin.AdminRequest116.class, (short) 116, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest116::readFrom);
		register(app.requests.admin.AdminRequest117.class, (short) 117, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest117::readFrom);
		// Request118 sits inside the admin id range but, unlike its neighbours, names no pool and
		// is referenced unqualified. Without an import, that name resolves to app.requests.
		register(Request118.class, (short) 118, EncryptionMode.SYMMETRICAL, true, Request118::readFrom);
		// AdminRequest119 and AdminRequest120 are unqualified and not imported, so they resolve to
		// classes in app.requests rather than app.requests.admin, while still using ADMIN_POOL.
		register(AdminRequest119.class, (short) 119, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, AdminRequest119::readFrom);
		register(AdminRequest120.class, (short) 120, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, AdminRequest120::readFrom);
		register(app.requests.admin.AdminRequest121.class, (short) 121, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest121::readFrom);
		register(app.requests.admin.AdminRequest122.class, (short) 122, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest122::readFrom);
		register(app.requests.admin.AdminRequest123.class, (short) 123, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest123::readFrom);
		register(app.requests.admin.AdminRequest124.class, (short) 124, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest124::readFrom);
		// Highest id registered; every id here lies between 0 and 125, well inside the range the
		// short casts require.
		register(app.requests.admin.AdminRequest125.class, (short) 125, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL, app.requests.admin.AdminRequest125::readFrom);
	}

}
