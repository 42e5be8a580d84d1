/*
 * Checks how RealTimeManager passes changes under event 100's announcement node to two callbacks.
 * change writes one child with an id, event, component and last_updated_at. listen registers a
 * list-change callback and an item-change callback that record the ids they get, and waits until
 * registration completes. The user's board is a last_updated_at kept per user through
 * setUserBoardToLocal and getUserBoardFromLocal, and the tests expect each handled change to move
 * it.
 */
package com.zalviren.carbon.provider.manager.realtimedatabase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarerex.frame.TestFrameApp;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.google.firebase.database.DatabaseReference;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.realtime.RealTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrameApp.class)
public class RealTimeManagerTest {

    private final List<Long> listChanges = new ArrayList<>();
    private final List<Long> itemChanges = new ArrayList<>();
    private DatabaseReference board;
    private User user;

    @Before
    public void setUp() {
        Realm.init(RuntimeEnvironment.getApplication());
        // This is the node of event 100, the event that removeChildEventDependentReferences is
        // given in the second test.
        board = new RealTimeManager().getDatabaseReference().child("event_dependent").child("100").child("announcement");
        user = new User();
        user.setId(1);
    }

    private void change(long id, long lastUpdatedAt) {
        Map<String, Object> value = new HashMap<>();
        value.put("id", id);
        value.put("event_id", 100L);
        value.put("component_id", 203L);
        value.put("last_updated_at", lastUpdatedAt);
        board.child(String.valueOf(id)).setValue(value);
        // Idling lets the database callbacks delivered on the main looper run before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void listen() {
        RealTimeManager.addItemChangeListenersCompletable(board, Object.class, RealTime.class,
                new OnAsyncGetter<Completable, RealTime>() {
                    @Override
                    public Completable onGet(RealTime realTime) {
                        listChanges.add(realTime.getId());
                        return Completable.complete();
                    }
                },
                new OnAsyncGetter<Completable, RealTime>() {
                    @Override
                    public Completable onGet(RealTime realTime) {
                        itemChanges.add(realTime.getId());
                        return Completable.complete();
                    }
                }, user, false, false).blockingAwait();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyChangesNewerThanTheUsersBoardAreHandledAndEachMovesTheBoard() {
        change(1, 100);
        change(2, 200);
        // 150 lies between the two changes' times, so only change 2 is newer than the board.
        RealTimeManager.setUserBoardToLocal(board, 150, user.getId());

        listen();
        assertEquals(List.of(2L), itemChanges);
        // Handling change 2 moves the board to its last_updated_at.
        assertEquals(200L, (long) RealTimeManager.getUserBoardFromLocal(board, user.getId()).blockingGet());

        change(3, 300);
        assertEquals(List.of(2L, 3L), itemChanges);
        assertEquals(300L, (long) RealTimeManager.getUserBoardFromLocal(board, user.getId()).blockingGet());
        // A single newer change goes to the item callback, never to the list callback.
        assertEquals(List.of(), listChanges);
    }

    @Test
    public void severalChangesSinceLastTimeReloadTheListOnceAndListeningStopsWithTheEvent() {
        change(1, 100);
        change(2, 200);

        listen();
        // With no board stored, both earlier changes count as new, and the test expects one list
        // reload for them and no item call.
        assertEquals(1, listChanges.size());
        assertEquals(List.of(), itemChanges);

        RealTimeManager.removeChildEventDependentReferences(100);
        // A change made after the event's references are removed reaches no item callback.
        change(3, 300);
        assertEquals(List.of(), itemChanges);
    }
}
