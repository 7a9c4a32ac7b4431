/*
 * Runs through a game's use of the storage agents and prints every answer. It gives the agents the
 * application and signs a player in, then saves the single archive and two numbered slots. Next it
 * queries each way, lists the slots, and finally calls exitApp. The two shared callbacks print and
 * release a semaphore permit, and after each call run waits for one permit, so every answer prints
 * before the next call starts.
 */
package com.zenratra.storage.example;

import com.zenratra.auth.YFAuthAgent;
import com.zenratra.auth.m.YFUser;
import com.zenratra.storage.MultiStorageAgent;
import com.zenratra.storage.QueryCallBack;
import com.zenratra.storage.SaveCallBack;
import com.zenratra.storage.SingleStorageAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A game app's part: run with `mvn -q test -Dtest=StorageExample`, which also starts the stand-in
 * storage server. Every callback prints its result.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageExample {
    /**
     * Starts with no permits: each callback adds one and each awaitAnswer takes one. A second
     * callback for the same call would leave a spare permit and let a later wait return early.
     */
    private final Semaphore answered = new Semaphore(0);

    private final SaveCallBack printSave = new SaveCallBack() {
        @Override
        public void onSuccess(int storageIndex) {
            print("saved archive " + storageIndex);
        }

        @Override
        public void onFailed(int storageIndex, String msg) {
            print("save of archive " + storageIndex + " failed: " + msg);
        }
    };

    private final QueryCallBack printQuery = new QueryCallBack() {
        @Override
        public void onQueryFinished(int storageIndex, Map<String, String> archives) {
            print("archive " + storageIndex + " holds " + archives);
        }

        @Override
        public void onQueryFailed(int storageIndex, String msg) {
            print("query of archive " + storageIndex + " failed: " + msg);
        }

        @Override
        public void onQueryAllIndexsFinished(Map<Integer, String> indexNames) {
            print("saved slots: " + indexNames);
        }

        @Override
        public void onQueryAllIndexsFailed(String msg) {
            print("listing slots failed: " + msg);
        }
    };

    private void print(String result) {
        System.out.println(result);
        answered.release();
    }

    private void awaitAnswer() throws InterruptedException {
        // A missing answer ends the run with an exception after 20 seconds instead of blocking
        // forever.
        if (!answered.tryAcquire(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no answer from the storage server");
        }
    }

    @Test
    public void run() throws InterruptedException {
        SingleStorageAgent.onApploctionCreated(RuntimeEnvironment.getApplication());
        // A player has to be signed in before set and save.
        YFAuthAgent.setAuthUser(new YFUser("example-player"));

        SingleStorageAgent.set("level", "12");
        SingleStorageAgent.set("coins", "350");
        // The save is awaited before slot 1 is set, so the printed answers keep their call order.
        SingleStorageAgent.save(printSave);
        awaitAnswer();
        MultiStorageAgent.set(1, "hero", "knight");
        MultiStorageAgent.save(1, printSave);
        awaitAnswer();
        MultiStorageAgent.set(2, "hero", "mage");
        MultiStorageAgent.set(2, "stage", "4");
        MultiStorageAgent.save(2, printSave);
        awaitAnswer();

        SingleStorageAgent.query("level", printQuery);
        awaitAnswer();
        SingleStorageAgent.queryAll(printQuery);
        awaitAnswer();
        MultiStorageAgent.query(2, "stage", printQuery);
        awaitAnswer();
        MultiStorageAgent.queryAll(1, printQuery);
        awaitAnswer();
        MultiStorageAgent.queryAllMultiIndexs(printQuery);
        awaitAnswer();

        // Not awaited: exitApp takes no callback.
        SingleStorageAgent.exitApp();
    }
}
