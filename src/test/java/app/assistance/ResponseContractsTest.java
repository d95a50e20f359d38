package app.assistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CommonLibrary.Serialization.Message;
import CommonLibrary.protocol.control.FailureResponse;

import app.net.requests.JoinRoomRequest;
import app.net.responses.AccountDeletedResponse;
import app.net.responses.JoinRoomResponse;
import app.net.responses.PartialLookupResponse;
import app.requests.GetOwnSaltRequest;
import app.requests.LookupFriendsForMeRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ResponseContractsTest {

    @Test
    void contractsNameTheAnsweringResponsesAndAlwaysFailure() {
        // Every contract includes FailureResponse. LookupFriendsForMeRequest does not accept
        // PartialLookupResponse.
        Set<Class<? extends Message>> join = ResponseContracts.contractsFor(new JoinRoomRequest());
        assertEquals(Set.of(JoinRoomResponse.class, FailureResponse.class), join);
        Set<Class<? extends Message>> friends = ResponseContracts.contractsFor(new LookupFriendsForMeRequest());
        assertTrue(friends.contains(FailureResponse.class));
        assertFalse(friends.contains(PartialLookupResponse.class));

        // Both null and a request with no contract are refused, instead of returning an empty set.
        assertThrows(IllegalArgumentException.class, () -> ResponseContracts.contractsFor(null));
        assertThrows(IllegalArgumentException.class, () -> ResponseContracts.contractsFor(new GetOwnSaltRequest()));
    }

    @Test
    void aFutureCompletesOnlyWithAContractedResponse() throws Exception {
        ResponseFuture future = new ResponseFuture(ResponseContracts.contractsFor(new JoinRoomRequest()));
        // A response outside the contract is turned away and leaves the future incomplete, so a
        // later matching response can still complete it.
        assertFalse(future.complete(new AccountDeletedResponse()));
        assertFalse(future.isDone());

        JoinRoomResponse response = new JoinRoomResponse();
        assertTrue(future.complete(response));
        assertSame(response, future.get());
    }

    private static final class Listener implements Consumer<Message>, StreamListener {
        final List<Message> received = new ArrayList<>();
        int closes;

        @Override
        public void accept(Message message) {
            received.add(message);
        }

        @Override
        public void onClose() {
            closes++;
        }
    }

    @Test
    void aHandlerFutureDispatchesWhileOpenAndActiveAndClosesItsListenerOnce() {
        // A second onCancel must not close the listener again. After cancel, dispatch is refused,
        // so the listener keeps only the first response.
        Listener listener = new Listener();
        HandlerResponseFuture future = new HandlerResponseFuture(Set.of(JoinRoomResponse.class), listener);
        JoinRoomResponse response = new JoinRoomResponse();
        assertTrue(future.tryDispatch(response));

        future.onCancel();
        future.onCancel();
        assertEquals(1, listener.closes);
        assertFalse(future.tryDispatch(response));
        assertEquals(List.of(response), listener.received);

        // A future closed before any dispatch refuses from the start.
        HandlerResponseFuture closed = new HandlerResponseFuture(Set.of(JoinRoomResponse.class), listener);
        closed.close();
        assertFalse(closed.tryDispatch(response));
    }

    @Test
    void failuresAndDescriptionsLookOnlyAtCausesAndTypes() {
        // The interrupt is found two causes deep. A null cause reports no interrupt, even with the
        // second argument true.
        Exception deep = new RuntimeException(new IllegalStateException(new InterruptedException()));
        assertTrue(new FailureMessage(deep).causedByInterrupt());
        assertFalse(new FailureMessage(new RuntimeException(new IllegalStateException())).causedByInterrupt());
        assertFalse(new FailureMessage(null, true).causedByInterrupt());

        // Only an envelope adds its request id. The type is the simple class name.
        assertEquals("requestId=12 type=JoinRoomResponse", MessageDescriber.describe(new MessageEnvelope(12, new JoinRoomResponse())));
        assertEquals("type=FailureMessage", MessageDescriber.describe(new FailureMessage(deep)));
    }
}
