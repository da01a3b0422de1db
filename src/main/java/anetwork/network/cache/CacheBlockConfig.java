/*
 * Plain holder for the settings of one cache block. ApiCache.setBlockConfig checks its blockName
 * and copies the rest into the store's own config.
 */
package anetwork.network.cache;

import java.io.Serializable;

/**
 * CacheBlock配置对象 
 */
public class CacheBlockConfig implements Serializable{
	
	/**
	 * Fixed so that serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -2567271693706129850L;

	/**CacheBlock name*/
	public String blockName;
	
	/**CacheBlock size*/
	public long blockSize;
	
	/**CacheBlock内的缓存数据是否压缩*/
	public boolean isCompress;
	
	/**CacheBlock内的缓存数据是否加密*/
	public boolean isEncrypt;
	
	/**CacheBlock是否可移除*/
	public boolean isRemovable;
	
	public CacheBlockConfig(String blockName,
			long blockSize, 
			boolean isCompress,
			boolean isEncrypt,
			boolean isRemovable){
		this.blockName = blockName;
		this.blockSize = blockSize;
		this.isCompress = isCompress;
		this.isEncrypt = isEncrypt;
		this.isRemovable = isRemovable;
	}
	
	/**
	 * Leaves blockName null, which setBlockConfig rejects until it is set.
	 */
	public CacheBlockConfig(){}
	
	@Override
	public String toString() {
		return "CacheBlockConfig [blockName=" + blockName + ", blockSize="
				+ blockSize + ", isCompress=" + isCompress + ", isEncrypt="
				+ isEncrypt + ", isRemovable=" + isRemovable + "]";
	}
}
