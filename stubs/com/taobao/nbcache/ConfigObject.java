// Stand-in for the native cache store's block settings: the fields ApiCache sets.
package com.taobao.nbcache;

/**
 * Settings of one block. This stand-in applies isCompress (gzip); blockSize, isEncrypt and
 * isRemovable are kept but not acted on.
 */
public class ConfigObject {
    public int blockSize;
    public boolean isCompress;
    public boolean isEncrypt;
    public boolean isRemovable;
}
