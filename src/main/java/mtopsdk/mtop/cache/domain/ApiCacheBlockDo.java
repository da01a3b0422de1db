/*
 * Describes a single cache block: its name, its size and flags for removal, compression and
 * encryption.
 */
package mtopsdk.mtop.cache.domain;

import java.io.Serializable;

/**
 * 缓存Block 抽象
 */
public class ApiCacheBlockDo implements Serializable{

	private static final long serialVersionUID = 1114863984110837587L;
	/**
     * 缓存Block名称
     */
    public String                           blockName;
    /**
     * 缓存Block块的大小
     */
    public long blockSize;
    /**
     * 是否可以将该Block移除
     */
    public boolean                          isRemovable;
    /**
     * 是否需要数据压缩
     */
    public boolean                          isCompress;
    /**
     * 是否需要数据加密
     */
    public boolean                          isEncrypt;

    @Override
    public String toString() {

        // The text starts with "ApiCacheBlock" rather than the class name, and lists the flags in
        // a different order from the fields.
        return "ApiCacheBlock [blockName=" + blockName + ", blockSize=" + blockSize + ", isCompress=" + isCompress
               + ", isEncrypt=" + isEncrypt + ", isRemovable=" + isRemovable + "]";
    }

}
