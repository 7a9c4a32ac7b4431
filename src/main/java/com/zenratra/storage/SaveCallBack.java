/*
 * Reports the outcome of a save for one storage index.
 */
package com.zenratra.storage;

public interface SaveCallBack {
    void onSuccess(int storageIndex);
    void onFailed(int storageIndex, String msg);
}
