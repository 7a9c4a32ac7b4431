/*
 * Checks the agents' setup and guards without needing an answer from a server. It covers whether
 * isAble follows sign-in and the onFailed messages when there is no player or no data. It also
 * checks how onApploctionCreated picks the bundle id and timeoutMinutes and schedules
 * ArchiveManager.autoSaveTask, and that exitApp cancels that task and can run while items are
 * being set on another thread. signOut resets the signed-in player and the static
 * CacheConfig.timeoutMinutes, which these tests change.
 */
package com.zenratra.storage.archive;

import android.app.Application;
import android.os.Bundle;

import com.zenratra.auth.YFAuthAgent;
import com.zenratra.auth.m.YFUser;
import com.zenratra.storage.MultiStorageAgent;
import com.zenratra.storage.SaveCallBack;
import com.zenratra.storage.SingleStorageAgent;
import com.zenratra.storage.cache.CacheConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageAgentSetupTest {

    @After
    public void signOut() {
        YFAuthAgent.setAuthUser(null);
        // 10 is the value the first call in onApploctionCreatedReadsBundleIdAndInterval expects;
        // the second call there leaves it at 20.
        CacheConfig.timeoutMinutes = 10L;
    }

    @Test
    public void isAbleFollowsSignIn() {
        // No player is signed in yet, since signOut ran after any earlier test; after sign-in,
        // isAble has to be true.
        assertFalse(SingleStorageAgent.isAble());
        YFAuthAgent.setAuthUser(new YFUser("setup-player"));
        assertTrue(MultiStorageAgent.isAble());
    }

    @Test
    public void saveFailsWithoutPlayerOrData() {
        // The assertion follows the two save calls without any wait, so both onFailed callbacks
        // must run before save returns.
        List<String> failures = new ArrayList<>();
        SaveCallBack saveCb = new SaveCallBack() {
            @Override
            public void onSuccess(int storageIndex) {
                failures.add("success " + storageIndex);
            }

            @Override
            public void onFailed(int storageIndex, String msg) {
                failures.add(storageIndex + " " + msg);
            }
        };
        // Items are set but no player is signed in, so the save fails under index 1.
        SingleStorageAgent.set("level", "3");
        SingleStorageAgent.save(saveCb);
        YFAuthAgent.setAuthUser(new YFUser("setup-player"));
        // A player is signed in, but slot 7 was never set, so the save fails with the no-data
        // message.
        MultiStorageAgent.save(7, saveCb);
        assertEquals(List.of("1 Failed, current user is null, can not save!",
                "7 Failed, has no data to save, please set the data!"), failures);
    }

    @Test
    public void onApploctionCreatedReadsBundleIdAndInterval() {
        Application application = RuntimeEnvironment.getApplication();
        // With no YF_BUNDLEID meta-data, the package name is expected as the bundle id. An
        // interval of 5 is expected to give 10 minutes, a delay of 600_000 ms.
        SingleStorageAgent.onApploctionCreated(application, 5);
        assertEquals(application.getPackageName(), ArchiveManager.getBundleId());
        assertEquals(10L, CacheConfig.timeoutMinutes);
        assertScheduledIn(600_000L);

        Bundle metaData = new Bundle();
        metaData.putString("YF_BUNDLEID", "com.game.bundle");
        // Puts meta-data into the package info that Robolectric serves, so that the next call
        // reads "com.game.bundle" from it.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData = metaData;
        MultiStorageAgent.onApploctionCreated(application, 20);
        assertEquals("com.game.bundle", ArchiveManager.getBundleId());
        // An interval of 20 is expected to be kept: 20 minutes is 1_200_000 ms.
        assertEquals(20L, CacheConfig.timeoutMinutes);
        assertScheduledIn(1_200_000L);

        MultiStorageAgent.exitApp();
        assertTrue(ArchiveManager.autoSaveTask.isCancelled());
    }

    @Test
    public void pushWhileItemsAreSet() throws InterruptedException {
        // A list that is safe across threads, because the uncaught-exception handler adds to it on
        // the setter thread.
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread setter = new Thread(() -> {
            // 100_000 sets on ever-new slot indices run while the main thread calls exitApp over
            // and over. Any exception on the setter thread lands in errors, and the test expects
            // none.
            for (int index = 0; index < 100_000; index++) {
                MultiStorageAgent.set(index, "stage", "1");
            }
        });
        setter.setUncaughtExceptionHandler((thread, e) -> errors.add(e));
        setter.start();
        while (setter.isAlive()) {
            MultiStorageAgent.exitApp();
        }
        setter.join();
        assertEquals(List.of(), errors);
    }

    private static void assertScheduledIn(long millis) {
        // getDelay gives the time still left, which shrinks after scheduling. For 600_000 the
        // accepted range is above 595_000 and at most 600_000.
        long delay = ArchiveManager.autoSaveTask.getDelay(TimeUnit.MILLISECONDS);
        assertTrue("delay " + delay, delay > millis - 5_000L && delay <= millis);
    }
}
