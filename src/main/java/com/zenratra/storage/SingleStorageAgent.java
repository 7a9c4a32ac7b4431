/*
 * Static facade for a single cloud save slot: every call forwards to ArchiveManager with type "1"
 * and storage index 1, so all items land in one cached entry. The init overloads must run first.
 * set only changes the local cache, save uploads it subject to the interval check, query and
 * queryAll read from the server, and exitApp stops the timer and flushes.
 */
package com.zenratra.storage;

import android.app.Application;

import com.zenratra.storage.archive.ArchiveManager;

/**
 * 用于支持单份云存档的对外类
 */
public class SingleStorageAgent {
    /**
     * Application.onCreate中调用
     */
    public static void onApploctionCreated(Application application) {
        // Passing 10 leaves the interval unchanged, because init only accepts values above 10.
        onApploctionCreated(application, 10);
    }

    /**
     * Application.onCreate中调用
     *
     * @param timeoutMinutes 自动保存云存档的间隔时间（分钟），默认10分钟
     */
    public static void onApploctionCreated(Application application, int timeoutMinutes) {
        ArchiveManager.init(application, timeoutMinutes);
    }

    /**
     * 用于判断是否可以进行云存档，true为已登录，false为未登录
     */
    public static boolean isAble() {
        return ArchiveManager.isUserLoggedIn();
    }

    /**
     * 设置云存档项目
     *
     * @param key   存档项目key
     * @param value 存档项目Value
     */
    public static void set(String key, String value) {
        // The fixed type and index give the cache key "1_1", and ArchiveManager stores the key
        // with an sk_ prefix.
        ArchiveManager.setValue("1", 1, key, value);
    }

    /**
     * 存档保存方法
     *
     * @param saveCb 存档保存回调函数，成功/失败
     */
    public static void save(SaveCallBack saveCb) {
        // With checkInterval true the upload is refused through onFailed unless the cached entry
        // reports isExpired().
        ArchiveManager.save("1", 1, saveCb, true);
    }

    /**
     * 向服务端拉取指定的存档项
     *
     * @param archiveKeyTags 存档项目key, 逗号分割
     * @param queryCb        获取结果回调
     */
    public static void query(String archiveKeyTags, QueryCallBack queryCb) {
        ArchiveManager.query("1", 1, archiveKeyTags, queryCb);
    }

    /**
     * 向服务端拉取全部存档项
     *
     * @param queryCb 获取结果回调
     */
    public static void queryAll(QueryCallBack queryCb) {
        // Sends an empty tag list, which buildArchiveTags leaves as "".
        ArchiveManager.queryAll("1", 1, queryCb);
    }

    /**
     * 用户退出游戏时，应最后一个调用的方法，用于保存存档，释放资源
     */
    public static void exitApp() {
        ArchiveManager.exitApp();
    }


    public static String getVersion() {
        return ArchiveManager.getVersion();
    }
}
