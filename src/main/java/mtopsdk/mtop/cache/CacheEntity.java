package mtopsdk.mtop.cache;

import mtopsdk.mtop.domain.MtopResponse;

/**
 * What an API call knows about its cached answer: where it is kept, whether a successful answer
 * is written, and the cached answer to fall back on.
 */
public class CacheEntity {

    /**
     * The cached answer, read before the call when the API's cache setting says offlineOp; else null.
     */
    public MtopResponse cacheResponse;

    public CacheManager cacheManager;

    /**
     * Whether a successful answer is written: the API's cache setting and the global cache switch.
     */
    public boolean apiCacheSwitchOpen;

    public String cacheKey;

    public String cacheBlock;
}
