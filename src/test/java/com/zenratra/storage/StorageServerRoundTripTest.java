/*
 * Saves and queries player items through SingleStorageAgent and MultiStorageAgent against a
 * running storage server and checks what comes back. Answer turns whichever single callback
 * arrives into a result string and releases a latch. ask hands a fresh Answer to one agent call
 * and waits for it. awaitArchives repeats a query until items appear, for calls such as exitApp
 * that report to no callback. Each test signs a player in with YFAuthAgent.setAuthUser before it
 * sets items, start gives the agent the Robolectric application first, and signOut passes null
 * after every test so no player is still signed in for the next one.
 */
package com.zenratra.storage;

import com.zenratra.auth.YFAuthAgent;
import com.zenratra.auth.m.YFUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the agents against the stand-in storage server that `mvn test` starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageServerRoundTripTest {

    /** The one answer of a save or query, as the agents report it. */
    static class Answer extends QueryCallBack implements SaveCallBack {
        /**
         * Counts down once, so await returns after the first of the six callbacks; a later
         * callback would overwrite result without anyone waiting for it.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String result;
        Map<String, String> archives;
        Map<Integer, String> indexNames;

        Answer await() throws InterruptedException {
            // Bounds the wait at 20 seconds, so a callback that never comes fails the test with
            // "no answer" instead of hanging the run.
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            return this;
        }

        /**
         * Every callback stores its data before it calls this, and result is set before countDown;
         * the latch makes those writes visible to the thread that returns from await.
         */
        private void answer(String result) {
            this.result = result;
            done.countDown();
        }

        @Override
        public void onSuccess(int storageIndex) {
            // Result strings carry the callback kind and the slot, so a test compares one string;
            // onSuccess(1) gives "saved 1".
            answer("saved " + storageIndex);
        }

        @Override
        public void onFailed(int storageIndex, String msg) {
            answer("failed " + storageIndex + ": " + msg);
        }

        @Override
        public void onQueryFinished(int storageIndex, Map<String, String> archives) {
            // Stored as given, possibly null: queryOfUnsavedSlotGivesNull expects null for a slot
            // that holds nothing.
            this.archives = archives;
            answer("found " + storageIndex);
        }

        @Override
        public void onQueryFailed(int storageIndex, String msg) {
            answer("failed " + storageIndex + ": " + msg);
        }

        @Override
        public void onQueryAllIndexsFinished(Map<Integer, String> indexNames) {
            this.indexNames = indexNames;
            answer("listed");
        }

        @Override
        public void onQueryAllIndexsFailed(String msg) {
            answer("failed: " + msg);
        }
    }

    @Before
    public void start() {
        // Runs before each test, so the agent has the application before any set, save or query.
        SingleStorageAgent.onApploctionCreated(RuntimeEnvironment.getApplication());
    }

    @After
    public void signOut() {
        YFAuthAgent.setAuthUser(null);
    }

    @Test
    public void singleArchiveSavesAndQueries() throws InterruptedException {
        // A player is signed in before any set; StorageAgentSetupTest expects a save with no
        // player to fail.
        YFAuthAgent.setAuthUser(new YFUser("single-player"));
        SingleStorageAgent.set("level", "7");
        SingleStorageAgent.set("coins", "120");
        Answer saved = new Answer();
        SingleStorageAgent.save(saved);
        // The single-archive agent is expected to report its save under index 1.
        assertEquals("saved 1", saved.await().result);

        // Only the asked-for key comes back, even though coins was saved with it.
        assertEquals(Map.of("level", "7"), ask(cb -> SingleStorageAgent.query("level", cb)).archives);
        assertEquals(Map.of("level", "7", "coins", "120"), ask(SingleStorageAgent::queryAll).archives);

        // A second save straight after the first is expected to be refused. startsWith allows
        // further text after the message, and "failed 1" means onFailed for index 1.
        SingleStorageAgent.set("level", "8");
        Answer again = new Answer();
        SingleStorageAgent.save(again);
        assertTrue(again.await().result, again.result.startsWith(
                "failed 1: Failed, The frequency of saving operation is too fast"));
    }

    @Test
    public void numberedSlotsStayApart() throws InterruptedException {
        YFAuthAgent.setAuthUser(new YFUser("slot-player"));
        MultiStorageAgent.set(1, "hero", "knight");
        MultiStorageAgent.set(2, "hero", "mage");
        MultiStorageAgent.set(2, "stage", "4");
        // Each save is awaited before the next starts, and each must report its own index, e.g.
        // "saved 2" for slot 2.
        for (int index = 1; index <= 2; index++) {
            Answer saved = new Answer();
            MultiStorageAgent.save(index, saved);
            assertEquals("saved " + index, saved.await().result);
        }

        // The keys go as one comma-separated string. Slot 2 has to give mage, not slot 1's knight,
        // which shows that the slots are kept apart.
        assertEquals(Map.of("hero", "mage", "stage", "4"),
                ask(cb -> MultiStorageAgent.query(2, "hero,stage", cb)).archives);
        assertEquals(Map.of("hero", "knight"), ask(cb -> MultiStorageAgent.queryAll(1, cb)).archives);

        // Only the count and that both names are non-empty are checked, not the names themselves;
        // the map's keys are the slot numbers 1 and 2.
        Answer list = ask(MultiStorageAgent::queryAllMultiIndexs);
        assertEquals("listed", list.result);
        assertEquals(2, list.indexNames.size());
        assertTrue(!list.indexNames.get(1).isEmpty() && !list.indexNames.get(2).isEmpty());
    }

    @Test
    public void queryOfUnsavedSlotGivesNull() throws InterruptedException {
        YFAuthAgent.setAuthUser(new YFUser("new-player"));
        // Slot 9 was never saved for this player. The query is still expected to succeed, as
        // "found 9", with null archives rather than an empty map or onQueryFailed.
        Answer empty = ask(cb -> MultiStorageAgent.queryAll(9, cb));
        assertEquals("found 9", empty.result);
        assertNull(empty.archives);
    }

    @Test
    public void exitAppPushesUnsavedItems() throws InterruptedException {
        YFAuthAgent.setAuthUser(new YFUser("leaving-app"));
        SingleStorageAgent.set("checkpoint", "bridge");
        // exitApp takes no callback, so the pushed item is seen only by polling.
        SingleStorageAgent.exitApp();
        assertEquals(Map.of("checkpoint", "bridge"), awaitArchives(SingleStorageAgent::queryAll));
    }

    @Test
    public void failedSaveIsPushedAtExit() throws Exception {
        YFAuthAgent.setAuthUser(new YFUser("offline-player"));
        SingleStorageAgent.set("checkpoint", "cave");
        // Kept so that the default can be put back once the failing save has answered.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext trustsNobody = SSLContext.getInstance("TLS");
        // With an empty TrustManager array no server certificate can be accepted, so every HTTPS
        // connection through the default factory fails its handshake and the save has to end in
        // onFailed.
        trustsNobody.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustsNobody.getSocketFactory());
        Answer failed = new Answer();
        SingleStorageAgent.save(failed);
        assertTrue(failed.await().result, failed.result.startsWith("failed 1: "));
        // Restored before exitApp so that its push can reach the server again.
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted);

        SingleStorageAgent.exitApp();
        // An item whose save failed is expected to stay pending and still be pushed at exit.
        assertEquals(Map.of("checkpoint", "cave"), awaitArchives(SingleStorageAgent::queryAll));
    }

    @Test
    public void switchingPlayerPushesLeavingPlayersItems() throws InterruptedException {
        YFUser leaver = new YFUser("leaver");
        YFAuthAgent.setAuthUser(leaver);
        MultiStorageAgent.set(4, "gold", "9");
        // Switching to another player, with no save by the first, is expected to push the leaver's
        // slot 4 items under the leaver.
        YFAuthAgent.setAuthUser(new YFUser("stayer"));

        Answer dropped = new Answer();
        MultiStorageAgent.save(4, dropped);
        // The new player's save of slot 4 finds nothing, so the leaver's items did not carry over
        // to the current player.
        assertEquals("failed 4: Failed, has no data to save, please set the data!", dropped.await().result);
        assertNull(ask(cb -> MultiStorageAgent.queryAll(4, cb)).archives);
        // Only the leaver can query that slot, so the test signs the leaver back in before it
        // polls.
        YFAuthAgent.setAuthUser(leaver);
        assertEquals(Map.of("gold", "9"), awaitArchives(cb -> MultiStorageAgent.queryAll(4, cb)));
    }

    /**
     * One fresh Answer per call, because its latch can be released only once.
     */
    private static Answer ask(Consumer<QueryCallBack> query) throws InterruptedException {
        Answer answer = new Answer();
        query.accept(answer);
        return answer.await();
    }

    /** Pushes report to nobody, so this queries until their items arrive. */
    private static Map<String, String> awaitArchives(Consumer<QueryCallBack> query) throws InterruptedException {
        Map<String, String> archives = null;
        // At most 50 rounds, each of which sleeps 100 ms and then waits up to 20 s for its query.
        // That is at least 5 s of sleeping before null is returned, and the caller's assertEquals
        // then fails.
        for (int tries = 0; archives == null && tries < 50; tries++) {
            Thread.sleep(100);
            archives = ask(query).archives;
        }
        return archives;
    }
}
