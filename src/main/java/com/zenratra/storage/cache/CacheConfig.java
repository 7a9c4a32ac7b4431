/*
 * Holds the mutable, process-wide timeout that CacheEntry.isExpired reads.
 */
package com.zenratra.storage.cache;

public class CacheConfig {
    /**
     * 缓存过期时间分钟为单位
     */
    public static long timeoutMinutes = 10L;

}
