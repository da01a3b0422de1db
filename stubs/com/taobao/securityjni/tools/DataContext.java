// Stand-in for the security SDK's data context: which registered app key (by index, or by its own
// app key in extData) a call works for.
package com.taobao.securityjni.tools;

public class DataContext {

    public int index;

    /** When set, the app key's bytes; it wins over index. */
    public byte[] extData;

    public DataContext(int index, byte[] extData) {
        this.index = index;
        this.extData = extData;
    }
}
