package mtopsdk.mtop.offline;

import anetwork.network.offline.OfflineRequestCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.MtopProxy;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.xstate.XState;

/**
 * Offline request queue.
 */
class OfflineRequestQueue {

    private static final String TAG = "mtopsdk.OfflineRequestQueue";
    private final static String anonymousUser = "anonymous";
    private final static int MAX_COUNT = 50;

    /**
     * The capacity equals MAX_COUNT, and addRequest checks the size before adding, so add() never
     * hits the bound there.
     */
    private BlockingQueue<String> queue = new LinkedBlockingQueue<String>(MAX_COUNT);
    private OfflineRequestCache cache;
    private String userId;
    private int requestId = -1;

    public OfflineRequestQueue() {
        cache = new OfflineRequestCache(SDKConfig.getInstance().getGlobalContext(), SDKConfig.getInstance().getGlobalSaveFileRootDir());
        userStatusChanged();
    }

    /**
     * A blank user id counts as "anonymous". The queue is always rebuilt from the cache, even when
     * the user has not changed.
     */
    public synchronized void userStatusChanged() {
        String newUser = XState.getUserId();
        if (StringUtils.isBlank(newUser)) {
            newUser = anonymousUser;
        }
        if (!newUser.equals(userId)) {
            this.userId = newUser;
        }
        initQueueFromCache();
    }

    private void initQueueFromCache() {
        queue.clear();

        String[] allKeys = cache.getAllKey();
        if (allKeys == null || allKeys.length == 0) {
            requestId = 0;
            return;
        }

        // The TreeMap orders entries by id. For example, keys "u&7", "u&0" and "u&3" are queued as
        // 0, 3, 7, and the next id becomes 8.
        TreeMap<Integer, String> cacheKeyMap = new TreeMap<Integer, String>();
        for (int i = 0; i < allKeys.length; i++) {
            int id = getRequestId(allKeys[i]);
            // Keys from other users or malformed keys (id -1) are left out of the queue but stay in
            // the cache. Ids go on past MAX_COUNT while calls wait, so those are loaded too.
            if (id >= 0) {
                cacheKeyMap.put(id, allKeys[i]);
            }
        }

        Iterator<Integer> itr = cacheKeyMap.keySet().iterator();
        while (itr.hasNext()) {
            Integer key = itr.next();
            queue.add(cacheKeyMap.get(key));
        }

        // With no key of this user, the ids start again at 0.
        requestId = cacheKeyMap.isEmpty() ? 0 : cacheKeyMap.lastKey() + 1;

        TBSdkLog.d(TAG, "[initQueueFromCache] Queue size:" + queue.size() + " requestId:" + requestId);
    }

    /**
     * get current request id from cache key
     * 
     * @param cacheKey cache key in the form "userId&requestId"
     * @return request id, or -1 if the key doesn't belong to the current user
     */
    private int getRequestId(String cacheKey) {
        int requestId = -1;

        // A key must split into exactly two parts, so a user id containing "&" never matches.
        String[] split = cacheKey.split("&");
        if (split.length != 2) {
            return requestId;
        }
        if (!split[0].equals(userId)) {
            return requestId;
        }

        try {
            requestId = Integer.parseInt(split[1]);
        } catch (NumberFormatException e) {
            requestId = -1;
        }
        return requestId;
    }

    public boolean addRequest(MtopProxy proxy) {
        boolean result = false;

        if (proxy == null) {
            return result;
        }

        synchronized (this) {
            if (queue.size() >= MAX_COUNT) {
                TBSdkLog.d(TAG, "[addRequest] Queue size exceed limit.");
                return result;
            }

            String cacheKey = String.format("%s&%d", userId, requestId);
            // The key is queued and the id advanced only after the cache write succeeds.
            if (putCachedRequest(new OfflineRequest(proxy), cacheKey)) {
                queue.add(cacheKey);
                requestId++;
                result = true;
            }

            TBSdkLog.d(TAG, "[addRequest] result:" + result + " cache key:" + cacheKey + " Queue size:" + queue.size());
            return result;
        }
    }

    public MtopProxy getRequest() {
        String cacheKey = null;
        // Keys that do not start with the current user id are dropped from the queue but left in
        // the cache.
        do {
            cacheKey = queue.poll(); // dequeue a request
            if (cacheKey == null) {
                return null;
            }
        } while (!cacheKey.startsWith(userId));

        TBSdkLog.d(TAG, "[getRequest] Cache key:" + cacheKey + " Queue size:" + queue.size());

        OfflineRequest cachedRequest = getCachedRequest(cacheKey);
        if (cachedRequest == null) {
            // an entry that is gone or cannot be read is dropped, and the next key is taken
            cache.remove(cacheKey);
            return getRequest();
        }
        MtopProxy proxy = cachedRequest.getMtopProxy();
        // The entry is removed from the cache as soon as it is read, so it is never loaded again
        // by a later reload; a send that fails puts the call back (OfflineRequestManager).
        cache.remove(cacheKey);

        return proxy;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    private boolean putCachedRequest(OfflineRequest offlineRequest, String cacheKey) {
        boolean result = false;

        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            // A value that cannot be serialized throws an IOException, which is caught here and
            // reported as false.
            oos.writeObject(offlineRequest);
            byte[] cacheData = bos.toByteArray();
            result = cache.put(cacheKey, cacheData);
        } catch (IOException e) {
            TBSdkLog.e(TAG, "[put] offline request to cache store failed --" + e.toString());
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return result;
    }

    /**
     * Returns null for a blank key, a missing entry, or any read or cast failure.
     */
    private OfflineRequest getCachedRequest(String cacheKey) {
        OfflineRequest cacheRequest = null;

        if (StringUtils.isBlank(cacheKey)) {
            return cacheRequest;
        }

        ObjectInputStream ois = null;
        try {
            byte[] cachedata = cache.get(cacheKey);
            if (cachedata == null) {
                if (TBSdkLog.isPrintLog()) {
                    TBSdkLog.e(TAG, "[get] cached offline request is null; cacheKey=" + cacheKey);
                }
                return cacheRequest;
            }

            ByteArrayInputStream bis = new ByteArrayInputStream(cachedata);
            ois = new ObjectInputStream(bis);
            cacheRequest = (OfflineRequest) ois.readObject();
        } catch (Exception e) {
            TBSdkLog.e(TAG, "[get] cached offline request from CacheStore failed." + "---" + e.toString());
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return cacheRequest;
    }

}
