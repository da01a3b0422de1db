/*
 * Links one cache block to a map of per-API cache settings; toString prints both.
 */
package mtopsdk.mtop.cache.domain;

import java.util.Map;

/**
 * 存放 CacheBlock与Api的对应关系
 */
public class ApiCacheDetailDo {
    
    public ApiCacheBlockDo cacheBlock;

    public Map<String, ApiCacheDo> apiInfo;

    @Override
    public String toString() {

        return "ApiCacheDetailDo [cacheBlock=" + cacheBlock + ", apiInfo=" + apiInfo + "]";
    }

}
