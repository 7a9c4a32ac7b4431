/*
 * Keeps the archive items in memory and decides when they are uploaded. setValue fills one
 * CacheEntry per type and storage index in a shared concurrent map. save uploads an entry through
 * ArchiveHttpClient, either on demand with an interval check or unchecked from the fixed-rate
 * timer, from exitApp and from the auth listener when the user changes or signs out. init must run
 * first: it sets the bundle id sent in every request, the timer interval and the listener. Queries
 * go to the server and never read this cache.
 */
package com.zenratra.storage.archive;

import android.app.Application;
import android.text.TextUtils;

import com.common.utils.AppUtils;
import com.common.utils.DLog;
import com.zenratra.auth.AuthStateChangedListener;
import com.zenratra.auth.YFAuthAgent;
import com.zenratra.auth.m.YFUser;
import com.zenratra.storage.QueryCallBack;
import com.zenratra.storage.SaveCallBack;
import com.zenratra.storage.cache.CacheConfig;
import com.zenratra.storage.cache.CacheEntry;
import com.zenratra.t.task.SingelTaskService;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

public class ArchiveManager {

    /**
     * Keyed by type + "_" + index, e.g. "2_3" for storage index 3 of the multi agent;
     * flushAndClear empties the whole map at once.
     */
    private static Map<String, CacheEntry> archiveMap = new ConcurrentHashMap<>();

    private static AuthStateChangedListener authListener;

    private static String bundleId = "";

    public static void init(Application application, int timeoutMinutes) {
        YFAuthAgent.onApploctionCreated(application);
        // Only intervals above 10 minutes replace CacheConfig.timeoutMinutes; a value of 10 or
        // less keeps the current one.
        if (timeoutMinutes > 10) {
            CacheConfig.timeoutMinutes = timeoutMinutes;
        }
        // The bundle id is read from the app's YF_BUNDLEID meta-data through AppUtils, and the
        // package name is used when that is empty.
        bundleId = AppUtils.getMetaDataInApp(application, "YF_BUNDLEID");
        if (TextUtils.isEmpty(bundleId)) {
            bundleId = application.getPackageName();
        }
        // One listener serves every init, so calling init again does not add another.
        if (authListener == null) {
            authListener = new AuthStateChangedListener() {
                @Override
                public void onStateChanged(YFUser oldUser, YFUser newUser) {
                    // Users are compared by reference: sign-out (newUser null) or any different
                    // user object flushes and empties the cache, so items don't carry over to the
                    // next user.
                    if (newUser == null || newUser != oldUser) {
                        //用户切换或退出
                        if (DLog.isDebug()) {
                            DLog.d("YiFans_Storage_[AuthStateChangedListener] user state changed");
                        }
                        flushAndClear();
                    }
                }
            };
            YFAuthAgent.addAuthStateChangedListener(authListener);
        }
        // Runs on every init and replaces any earlier timer.
        startAutoSave();
    }

    static ScheduledFuture autoSaveTask;
    private static void startAutoSave() {
        cancelAutoSave();
        // The first run and each repeat come one interval apart: with 15 minutes, 15 * 60000 =
        // 900000 ms.
        long intervalMillis = CacheConfig.timeoutMinutes * 60000L;
        autoSaveTask = SingelTaskService.getInstance().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                pushAllArchives();
            }
        }, intervalMillis, intervalMillis);
    }

    private static void cancelAutoSave() {
        if (autoSaveTask != null) {
            try {
                // cancel(true) may interrupt a push that is already running.
                autoSaveTask.cancel(true);
            } catch (Exception e) {
                DLog.e(e);
            }
        }
    }

    /**
     * Uploads every entry whose isLoaded() is true, with checkInterval false so the interval check
     * is bypassed. The requests are asynchronous and no callback is passed, so their outcome is
     * only logged.
     */
    private static void pushAllArchives() {
        if (archiveMap == null || archiveMap.size() <= 0) {
            return;
        }
        Iterator<Map.Entry<String, CacheEntry>> iter = archiveMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, CacheEntry> entry = iter.next();
            CacheEntry archiveEntry = entry.getValue();
            if (archiveEntry.isLoaded()) {
                if (DLog.isDebug()) {
                    DLog.d("YiFans_Storage_[schedule or signOut] pushAll type:" + archiveEntry.getName() + " - storageIndex: " + archiveEntry.getIndex());
                }
                save(archiveEntry.getName(), archiveEntry.getIndex(), null, false);
            }
        }
    }


    public static boolean isUserLoggedIn() {
        YFUser user = YFAuthAgent.getAuthUser();
        return user != null && !TextUtils.isEmpty(user.getUserid());
    }

    public static void setValue(String type, int storageIndex, String key, String value) {
        if (archiveMap == null) {
            archiveMap = new ConcurrentHashMap<>();
        }
        String archiveKey = type + "_" + storageIndex;
        CacheEntry archive = archiveMap.get(archiveKey);
        // The entry is created the first time this type and index are set.
        if (archive == null) {
            archive = new CacheEntry(type, storageIndex);
            archiveMap.put(archiveKey, archive);
        }
        // Stored keys get the sk_ prefix, matching buildArchiveTags and the prefix stripping in
        // query replies.
        archive.putData("sk_" + key, value);
        if (DLog.isDebug()) {
            DLog.d("YiFans_Storage_[set] type:" + type + " - storageIndex: " + storageIndex + " - key: " + key + " - vaule: " + value);
        }
    }

    /**
     * The public agents pass checkInterval true, which requires archive.isExpired(). The timer,
     * exitApp and user changes pass false and skip that check. With no entry for this type and
     * index, nothing was set since the last clear and the call fails.
     */
    public static void save(String type, int storageIndex, SaveCallBack saveCb, boolean checkInterval) {
        if (!isUserLoggedIn()) {
            if (DLog.isDebug()) {
                DLog.e("YiFans_Storage_[save] Failed, current user is null, can not do save!");
            }
            if (saveCb != null) {
                saveCb.onFailed(storageIndex, "Failed, current user is null, can not save!");
            }
            return;
        }
        String archiveKey = type + "_" + storageIndex;
        CacheEntry archive = archiveMap.get(archiveKey);
        if (archiveMap == null || archive == null) {
            if (DLog.isDebug()) {
                DLog.e("YiFans_Storage_[save] Failed, has no data to save, please set the data!");
            }
            if (saveCb != null) {
                saveCb.onFailed(storageIndex, "Failed, has no data to save, please set the data!");
            }
            return;
        }
        boolean doSave = !checkInterval || archive.isExpired();
        if (doSave) {
            ArchiveHttpClient.saveArchive(type, storageIndex, archive, saveCb);
            // Marked as in flight right after dispatch. A response resets the state to 0, a failure
            // to 1.
            archive.setState(2);
        } else {
            if (DLog.isDebug()) {
                DLog.e("YiFans_Storage_[save] Failed, The frequency of saving operation is too fast, the interval between two saving operations is at least " + CacheConfig.timeoutMinutes + " minutes!");
            }
            if (saveCb != null) {
                saveCb.onFailed(storageIndex, "Failed, The frequency of saving operation is too fast, the interval between two saving operations is at least " + CacheConfig.timeoutMinutes + " minutes!");
            }
        }
    }

    public static void query(String type, int storageIndex, String archiveKeyTags, QueryCallBack queryCb) {
        if (!isUserLoggedIn()) {
            if (DLog.isDebug()) {
                DLog.e("YiFans_Storage_[query] Failed, current user is null, can not do GameArchive!");
            }
            if (queryCb != null) {
                queryCb.onQueryFailed(storageIndex, "Failed, current user is null, can not do GameArchive!");
            }
            return;
        }
        // The server is queried directly, so values set but not yet saved are not returned.
        ArchiveHttpClient.queryArchive(type, storageIndex, archiveKeyTags, queryCb);
    }

    public static void queryAll(String type, int storageIndex, QueryCallBack queryCb) {
        if (!isUserLoggedIn()) {
            if (DLog.isDebug()) {
                DLog.e("YiFans_Storage_[queryAll] Failed, current user is null, can not do GameArchive!");
            }
            if (queryCb != null) {
                queryCb.onQueryFailed(storageIndex, "Failed, current user is null, can not do GameArchive!");
            }
            return;
        }
        // An empty tag list asks for all items of this archive.
        query(type, storageIndex, "", queryCb);
    }

    public static void queryAllMultiIndexs(QueryCallBack queryCb) {
        if (!isUserLoggedIn()) {
            if (DLog.isDebug()) {
                DLog.e("YiFans_Storage_[queryAllMultiIndexs] Failed, current user is null, can not do GameArchive!");
            }
            if (queryCb != null) {
                queryCb.onQueryAllIndexsFailed("QueryAllMultiIndexs Failed, current user is null, can not do GameArchive!");
            }
            return;
        }
        // Needs only a signed-in user; no type or index is involved.
        ArchiveHttpClient.queryAllMultiIndexs(queryCb);
    }

    private static void flushAndClear() {
        // Uploads are dispatched before the clear; each request body is already built by then, so
        // the clear does not empty them.
        pushAllArchives();
        if (archiveMap != null) {
            archiveMap.clear();
        }
    }

    public static void exitApp() {
        if (DLog.isDebug()) {
            DLog.d("YiFans_Storage_[exitApp]");
        }
        // The timer stops first so it cannot push again once the cache is cleared.
        cancelAutoSave();
        flushAndClear();
    }

    public static String getVersion() {
        return "1.1.0";
    }

    public static String getBundleId() {
        // Empty until init has run.
        return bundleId;
    }
}
