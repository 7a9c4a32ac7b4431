/*
 * Receives query results, one storage index at a time; the index-listing callbacks do nothing
 * unless a subclass overrides them.
 */
package com.zenratra.storage;

import java.util.Map;

public abstract class QueryCallBack {

    /**
     * archives is null when the server replies with an empty body, the text null, or an empty JSON
     * object.
     */
    public abstract void onQueryFinished(int storageIndex, Map<String, String> archives);

    public abstract void onQueryFailed(int storageIndex, String msg);

    /**
     * 获取全部云存档索引及名称
     * @param indexNames 结构为<index, name>
     */
    public void onQueryAllIndexsFinished(Map<Integer, String> indexNames) {

    }

    public void onQueryAllIndexsFailed(String msg) {

    }
}
