package com.zenratra.storage;

import android.app.Application;

import com.zenratra.storage.archive.ArchiveManager;

/**
 * 支持多份云存档的对外类
 */
public class MultiStorageAgent {
    /**
     * Application.onCreate中调用
     */
    public static void onApploctionCreated(Application application) {
        // Uses the default interval of 10 minutes.
        onApploctionCreated(application, 10);
    }

    /**
     * Application.onCreate中调用
     *
     * @param timeoutMinutes 自动保存云存档的间隔时间（分钟），默认10分钟
     */
    public static void onApploctionCreated(Application application, int timeoutMinutes) {
        // Values of 10 or less leave CacheConfig.timeoutMinutes unchanged, so the interval can
        // only be raised here.
        ArchiveManager.init(application, timeoutMinutes);
    }

    /**
     * 用于判断是否可以进行云存档，true为已登录，false为未登录
     */
    public static boolean isAble() {
        return ArchiveManager.isUserLoggedIn();
    }

    /**
     * 设置云存档
     *
     * @param storageIndex 云存档编号
     * @param key          存档项目key
     * @param value        存档项目Value
     */
    public static void set(int storageIndex, String key, String value) {
        // Type "2" marks multi-slot archives. They are cached under "2_" + storageIndex, for
        // example "2_3", which keeps them apart from the single archive "1_1".
        ArchiveManager.setValue("2", storageIndex, key, value);
    }

    /**
     * 向服务端提交存档
     *
     * @param storageIndex 云存档编号
     * @param saveCb       提交结果回调
     */
    public static void save(int storageIndex, SaveCallBack saveCb) {
        // The save is rejected through saveCb unless the cached archive has expired, so calls
        // within the interval fail instead of sending.
        ArchiveManager.save("2", storageIndex, saveCb, true);
    }

    /**
     * 向服务端拉取指定的存档项
     *
     * @param storageIndex 云存档编号
     * @param archiveTags  存档项目key, 逗号分割
     * @param queryCb      获取结果回调
     */
    public static void query(int storageIndex, String archiveTags, QueryCallBack queryCb) {
        // Each key in archiveTags is sent with an "sk_" prefix, and that prefix is stripped again
        // from the returned keys.
        ArchiveManager.query("2", storageIndex, archiveTags, queryCb);
    }

    /**
     * 向服务端拉取指定编号的所有存档项
     *
     * @param storageIndex 云存档编号
     * @param queryCb      获取结果回调
     */
    public static void queryAll(int storageIndex, QueryCallBack queryCb) {
        ArchiveManager.queryAll("2", storageIndex, queryCb);
    }

    /**
     * Results arrive through onQueryAllIndexsFinished or onQueryAllIndexsFailed, never through
     * onQueryFinished or onQueryFailed.
     */
    public static void queryAllMultiIndexs(QueryCallBack queryCb) {
        ArchiveManager.queryAllMultiIndexs(queryCb);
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
