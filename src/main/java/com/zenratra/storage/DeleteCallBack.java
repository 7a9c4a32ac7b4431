/*
 * Reports whether deleting the entry at an index succeeded or failed.
 */
package com.zenratra.storage;

public interface DeleteCallBack {
    void onSuccess(int index);

    void onFailed(int index, String msg);
}
