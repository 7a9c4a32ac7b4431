/*
 * Sends the three signed storage requests and turns the replies into callback calls. Each public
 * method gets the current user from YFAuthAgent and builds a JSON body with the user id,
 * ArchiveManager's bundle id, platform "1" and an action code: "0" query, "1" save, "2" list
 * indexes. It signs the body, adds the headers from buildHeaders and posts it asynchronously.
 * Query replies become string maps with the sk_ prefix removed, index listings become
 * integer-keyed maps, and saves set the CacheEntry's state to 0 on a response or 1 on a transport
 * failure.
 */
package com.zenratra.storage.archive;

import android.text.TextUtils;

import com.common.utils.DLog;
import com.common.utils.http.Callback;
import com.common.utils.http.HttpUtils;
import com.common.utils.http.Request;
import com.common.utils.http.Response;
import com.zenratra.auth.YFAuthAgent;
import com.zenratra.auth.m.YFUser;
import com.zenratra.storage.QueryCallBack;
import com.zenratra.storage.SaveCallBack;
import com.zenratra.storage.cache.CacheEntry;
import com.zenratra.t.SignTools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveHttpClient {

    /**
     * Fetches items of the archive chosen by type and index; archiveTags is a comma list of plain
     * keys, or empty. Failures found before the post reach the callback synchronously on the
     * caller's thread, and later results come from the HTTP callback.
     */
    public static void queryArchive(final String type, final int index, final String archiveTags, final QueryCallBack callback) {
        YFUser yfuser = YFAuthAgent.getAuthUser();
        // With no signed-in user nothing is sent and the failure is reported at once.
        if (yfuser == null) {
            if (DLog.isDebug()) {
                DLog.e("[YiFans_Storage] http query currentUser is null");
            }
            if (callback != null) {
                callback.onQueryFailed(index, "Failed, currentUser is null!");
            }
            return;
        }
        String requestContent = "";
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("userid", yfuser.getUserid());
            requestBody.put("bundleid", ArchiveManager.getBundleId());
            requestBody.put("platform", "1");
            requestBody.put("index", index);
            requestBody.put("type", type);
            // Keys are sent with the sk_ prefix that setValue adds when storing, e.g. "hp,gold"
            // becomes "sk_hp,sk_gold".
            requestBody.put("archiveTags", buildArchiveTags(archiveTags));
            requestBody.put("action", "0");
            requestContent = requestBody.toString();
        } catch (JSONException e) {
            DLog.e(e);
            if (callback != null) {
                callback.onQueryFailed(index, "Failed, create requserBody error!");
            }
            return;
        }
        if (DLog.isDebug()) {
            DLog.d("[YiFans_Storage] http query requestContent=> " + requestContent);
        }
        // A fresh nonce and millisecond timestamp are made for each request; buildHeaders must get
        // these exact two strings, or the headers won't match the signed input.
        String nonce = UUID.randomUUID().toString();
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The signed text is body, then nonce, then timestamp, then the fixed key string; changing
        // the order or any part changes the SHA-1 digest.
        String signature = SignTools.getSHA1(requestContent + nonce + timestamp + "STORAGE_SIGN_KEY");
        HashMap<String, String> headers = buildHeaders(nonce, timestamp, signature);
        HttpUtils.post("https://storage.example/s", headers, requestContent, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (DLog.isDebug()) {
                    DLog.e(e);
                    DLog.e("[YiFans_Storage] http query onFailure=> " + e.getLocalizedMessage());
                }
                if (callback != null) {
                    callback.onQueryFailed(index, e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // 接收响应消息并用指定编码格式解码
                    String resultJson = new String(response.responseContent, "utf-8");
                    if (DLog.isDebug()) {
                        DLog.d("[YiFans_Storage] http query responseContent=> " + resultJson);
                    }
                    // An empty body or the literal text null counts as success with no data:
                    // onQueryFinished gets a null map, not a failure.
                    if (TextUtils.isEmpty(resultJson) || "null".equals(resultJson)) {
                        if (callback != null) {
                            callback.onQueryFinished(index, null);
                        }
                        return;
                    }

                    // Text that isn't a JSON object throws here and ends in the catch below as
                    // onQueryFailed.
                    JSONObject resultObject = new JSONObject(resultJson);
                    // An empty object {} is handled like an empty body: success with a null map.
                    if (resultObject == null || resultObject.length() == 0) {
                        if (callback != null) {
                            callback.onQueryFinished(index, null);
                        }
                        return;
                    }
                    if (resultObject != null) {
                        Iterator<String> iterator = resultObject.keys();
                        int prefixLength = "sk_".length();
                        Map<String, String> data = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // optString renders any JSON value as text, so numbers or nested
                            // objects arrive as strings.
                            String value = resultObject.optString(key);
                            // Pairs with an empty key or an empty value are left out of the
                            // result.
                            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                                // The prefix is stripped only when something follows it: "sk_gold"
                                // maps to "gold", while a bare "sk_" or an unprefixed key is kept
                                // as it is.
                                if (key.startsWith("sk_") && key.length() > prefixLength) {
                                    data.put(key.substring(prefixLength), value);
                                } else {
                                    data.put(key, value);
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onQueryFinished(index, data);
                        }
                    } else {
                        if (callback != null) {
                            callback.onQueryFailed(index, "Failed, response has no archives! ");
                        }
                    }
                } catch (Exception e) {
                    DLog.e(e);
                    if (callback != null) {
                        callback.onQueryFailed(index, e.getLocalizedMessage());
                    }
                }
            }
        });
    }

    /**
     * 获取全部云存档索引及名称
     */
    public static void queryAllMultiIndexs(final QueryCallBack callback) {
        // Lists every storage index the user has, with its name. Unlike queryArchive it sends no
        // type, index or tags, only action "2", and every failure goes to onQueryAllIndexsFailed
        // instead of onQueryFailed.
        YFUser yfuser = YFAuthAgent.getAuthUser();
        if (yfuser == null) {
            if (DLog.isDebug()) {
                DLog.e("[YiFans_Storage] http queryAllMultiIndexs currentUser is null");
            }
            if (callback != null) {
                callback.onQueryAllIndexsFailed("Failed, currentUser is null!");
            }
            return;
        }
        String requestContent = "";
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("userid", yfuser.getUserid());
            requestBody.put("bundleid", ArchiveManager.getBundleId());
            requestBody.put("platform", "1");
            requestBody.put("action", "2");
            requestContent = requestBody.toString();
        } catch (JSONException e) {
            DLog.e(e);
            if (callback != null) {
                callback.onQueryAllIndexsFailed("QueryAllMultiIndexs Failed, create requserBody error!");
            }
            return;
        }
        if (DLog.isDebug()) {
            DLog.d("[YiFans_Storage] http queryAllMultiIndexs requestContent=> " + requestContent);
        }
        String nonce = UUID.randomUUID().toString();
        String timestamp = String.valueOf(System.currentTimeMillis());
        // Signed the same way as queryArchive, with its own nonce and timestamp.
        String signature = SignTools.getSHA1(requestContent + nonce + timestamp + "STORAGE_SIGN_KEY");
        HashMap<String, String> headers = buildHeaders(nonce, timestamp, signature);
        HttpUtils.post("https://storage.example/s", headers, requestContent, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (DLog.isDebug()) {
                    DLog.e(e);
                    DLog.e("[YiFans_Storage] http queryAllMultiIndexs onFailure=> " + e.getLocalizedMessage());
                }
                if (callback != null) {
                    callback.onQueryAllIndexsFailed(e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // 接收响应消息并用指定编码格式解码
                    String resultJson = new String(response.responseContent, "utf-8");
                    if (DLog.isDebug()) {
                        DLog.d("[YiFans_Storage] http queryAllMultiIndexs responseContent=> " + resultJson);
                    }
                    // An empty body or the literal text null gives onQueryAllIndexsFinished(null).
                    if (TextUtils.isEmpty(resultJson) || "null".equals(resultJson)) {
                        if (callback != null) {
                            callback.onQueryAllIndexsFinished(null);
                        }
                        return;
                    }

                    JSONObject resultObject = new JSONObject(resultJson);
                    // An empty object {} is also success with a null map.
                    if (resultObject == null || resultObject.length() == 0) {
                        if (callback != null) {
                            callback.onQueryAllIndexsFinished(null);
                        }
                        return;
                    }
                    if (resultObject != null) {
                        Iterator<String> iterator = resultObject.keys();
                        Map<Integer, String> indexNamesMap = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = resultObject.optString(key);
                            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                                try {
                                    // Keys must be decimal integers: {"1":"Slot A","x":"B"} yields
                                    // {1="Slot A"}, and the non-numeric key is logged and skipped
                                    // so it doesn't fail the whole listing.
                                    indexNamesMap.put(Integer.parseInt(key), value);
                                } catch (NumberFormatException e) {
                                    DLog.e(e);
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onQueryAllIndexsFinished(indexNamesMap);
                        }
                    } else {
                        if (callback != null) {
                            callback.onQueryAllIndexsFailed("QueryAllMultiIndexs Failed, response has no archives! ");
                        }
                    }
                } catch (Exception e) {
                    DLog.e(e);
                    if (callback != null) {
                        callback.onQueryAllIndexsFailed(e.getLocalizedMessage());
                    }
                }
            }
        });
    }

    /**
     * Uploads one cached archive. A null entry or an entry with no data fails before any user
     * check or request. Otherwise the entry's current data becomes the archives object, its keys
     * still carrying the sk_ prefix.
     */
    public static void saveArchive(final String type, final int index, final CacheEntry entry, final SaveCallBack callback) {
        if (entry == null || entry.getData().size() == 0) {
            if (DLog.isDebug()) {
                DLog.e("[YiFans_Storage] http save game archive is null!");
            }
            if (callback != null) {
                callback.onFailed(index, "Failed, game archive is null!");
            }
            return;
        }
        YFUser yfuser = YFAuthAgent.getAuthUser();
        // The user check comes after the data check, so an empty entry reports the data error even
        // when no one is signed in.
        if (yfuser == null) {
            if (DLog.isDebug()) {
                DLog.e("[YiFans_Storage] http save currentUser is null");
            }
            if (callback != null) {
                callback.onFailed(index, "Failed, currentUser is null!");
            }
            return;
        }
        String requestContent = "";
        try {
            JSONObject requestBody = new JSONObject();
            // The data map is copied into a new JSONObject while holding the entry's lock, and
            // requestContent is built before the post, so later putData calls don't change this
            // request.
            synchronized (entry) {
                requestBody.put("archives", new JSONObject(entry.getData()));
            }
            requestBody.put("userid", yfuser.getUserid());
            requestBody.put("bundleid", ArchiveManager.getBundleId());
            requestBody.put("platform", "1");
            requestBody.put("index", index);
            requestBody.put("type", type);
            // Type and index sent here pick which server archive the items are written to.
            requestBody.put("action", "1");
            requestContent = requestBody.toString();
        } catch (JSONException e) {
            DLog.e(e);
            if (callback != null) {
                callback.onFailed(index, "Failed, create requserBody error!");
            }
            return;
        }
        if (DLog.isDebug()) {
            DLog.d("[YiFans_Storage] http save requestContent=> " + requestContent);
        }
        String nonce = UUID.randomUUID().toString();
        String timestamp = String.valueOf(System.currentTimeMillis());
        // Signed like the queries, with a fresh nonce and timestamp.
        String signature = SignTools.getSHA1(requestContent + nonce + timestamp + "STORAGE_SIGN_KEY");
        HashMap<String, String> headers = buildHeaders(nonce, timestamp, signature);
        HttpUtils.post("https://storage.example/s", headers, requestContent, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (DLog.isDebug()) {
                    DLog.e(e);
                    DLog.e("[YiFans_Storage] http save onFailure=> " + e.getLocalizedMessage());
                }
                // Back to 1, so the timer, exitApp and sign-out push the unsent items again.
                entry.setState(1);
                if (callback != null) {
                    callback.onFailed(index, e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // 接收响应消息并用指定编码格式解码
                    String resultJson = new String(response.responseContent, "utf-8");
                    if (DLog.isDebug()) {
                        DLog.d("[YiFans_Storage] http save responseContent=> " + resultJson);
                    }
                    if (entry != null) {
                        // Any reply that reaches onResponse counts as success whatever its body
                        // says: the state becomes 0 and onSuccess runs.
                        entry.setState(0);
                    }
                    if (callback != null) {
                        callback.onSuccess(index);
                    }
                } catch (Exception e) {
                    DLog.e(e);
                    if (callback != null) {
                        callback.onFailed(index, e.getLocalizedMessage());
                    }
                }
            }
        });
    }

    /**
     * timestamp is epoch milliseconds. nonce and timestamp must be the same values that went into
     * the signature.
     */
    private static HashMap<String, String> buildHeaders(String nonce, String timestamp, String signature) {
        // The X-Storage-Ver value "1.0" is fixed and separate from ArchiveManager.getVersion().
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Storage-Nonce", nonce);
        headers.put("X-Storage-TS", timestamp);
        headers.put("X-Storage-SN", signature);
        headers.put("X-Storage-Ver", "1.0");
        return headers;
    }

    /**
     * Turns a comma list of plain keys into prefixed keys by prefixing the start and each comma:
     * "hp,gold" becomes "sk_hp,sk_gold". Null or empty input gives "", the value queryAll sends.
     * Spaces are not trimmed, so "hp, gold" gives "sk_hp,sk_ gold".
     */
    private static String buildArchiveTags(String archiveTags) {
        String tags = "";
        if (!TextUtils.isEmpty(archiveTags)) {
            tags = archiveTags.replace(",", "," + "sk_");
            tags = "sk_" + tags;
        }
        return tags;
    }
}
