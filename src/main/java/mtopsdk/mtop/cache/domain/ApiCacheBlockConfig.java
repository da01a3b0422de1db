/*
 * Holds one cache block entry from the API cache config file, tying a block name, a version number
 * and a URL to the block's settings in cacheBlock.
 */
package mtopsdk.mtop.cache.domain;

import java.io.Serializable;

/**
 * Apicache配置文件的 CacheBlockConfig 对象
 */
public class ApiCacheBlockConfig implements Serializable{
	private static final long serialVersionUID = 8621545565265308289L;
	/**
     * Block名称
     */
    public String                           blockName;
    /**
     * 版本号
     */
    public long                             v;
    /**
     * Block的url
     */
    public String                           url;
    /**
     * 对应的缓存Block
     */
    public ApiCacheBlockDo cacheBlock;

	@Override
	public String toString() {
		return "ApiCacheBlockConfig [blockName=" + blockName + ", v=" + v
				+ ", url=" + url + ", cacheBlock=" + cacheBlock + "]";
	}
    
}
