package anetwork.network.cache;

/**
 * In ApiCache the second argument of get and put is used as the cache block name, not as a user
 * id.
 */
public interface Cache {

    /**
     * Returns the cached entry for {@code uri} or null if it is not 
     * cached.
     */
    public RpcCache get(String uri, String userid);

    /**
     * Stores {@code rpcCache} in the cache.
     */
    public boolean put(String uri,String userid,RpcCache rpcCache);
    
    /**
     * Read hit count.
     */
    public long getHitCount();

    /**
     * Read request count.
     */
    public long getRequestCount();
    
    /**
     * Network count.
     */
    public long getNetworkCount();
    /**
     * 删除某个key的缓存
     */
    public boolean remove(String blockName, String cacheName);
    
    /**
     * In ApiCache, both uninstall and remove with one argument drop the whole named block.
     */
    public boolean uninstall(String cacheName);

    public boolean remove(String cacheName);
 }
