/*
 * Moves whole contents between files, URLs and byte arrays. filetoByte and urlToByte open a
 * stream, pass it to streamToByte to drain into memory, and then close it themselves. byteToFile
 * writes an array out. Every method catches all failures, logs them, and reports them as null or
 * false rather than throwing.
 */
package anetwork.channel.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import mtopsdk.common.util.TBSdkLog;

public class FileUtil {
    private static final String TAG = "ANet.FileUtil";
    
    /**
     * 将一个file对象转化成字节数组
     */
    public static byte[] filetoByte(File file) {
        // Stays null when the file is null, does not exist, or cannot be read, so callers cannot
        // tell those cases apart.
        byte[] ret = null;
        FileInputStream inStream = null;
        
        if(file != null && file.exists()) {
            try {
                inStream = new FileInputStream(file);
                ret = streamToByte(inStream);
            } catch(Throwable e) {
                TBSdkLog.e(TAG, "FileInputStream error", e);
            } finally {
                // streamToByte never closes its input, so the stream opened here must also be
                // closed here.
                if(inStream != null) {
                    try {
                        inStream.close();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }
    
    public static boolean byteToFile(byte[] b, File file) {
    	boolean ret = false;
    	if(b == null || file == null) {
    		return ret;
    	}
    	if(file != null) {
    		if(file.exists()) {
    			file.delete();
    		}
    		FileOutputStream fos = null;
    		try {
    			fos = new FileOutputStream(file);
    			fos.write(b);
    			fos.flush();
    			// Becomes true only after both write and flush have returned; a later error from
    			// close is only printed and does not change it.
    			ret = true;
    		} catch(Throwable e) {
    			ret = false;
    			TBSdkLog.e(TAG, "write file error", e);
    		} finally {
    			if(fos != null) {
    				try {
    					fos.close();
    				} catch(IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	}
    	return ret;
    }

    /**
     * 将一个输入流转化成字节数组
     */
    public static byte[] streamToByte(InputStream inStream) {
        
        if(inStream == null) {
            return null;
        }
        ByteArrayOutputStream bos = null;
        byte[] ret = null;
        try {
            bos = new ByteArrayOutputStream();
            int len = -1;
            // Each read takes at most 2048 bytes. For example, a 5000-byte stream is copied as
            // 2048 + 2048 + 904 when every read fills the buffer. An empty stream gives an empty
            // array, not null.
            byte[] b = new byte[2048];
            while((len = inStream.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            ret = bos.toByteArray();
        } catch(Throwable e) {
            TBSdkLog.e(TAG, "streamToByte error", e);
        } finally {
            if(bos != null) {
                try {
                    bos.close();
                } catch(Exception e) {
                    
                }
            }
        }
        return ret;
    }
    
    /**
     * 将一个URL的内容转化成字节数组; null on any error.
     */
    public static byte[] urlToByte(URL u) {
        byte[] ret = null;
        InputStream inStream = null;
        try {
            // A null URL throws NullPointerException here, and the catch turns it into a null
            // result.
            inStream = u.openStream();
            ret = streamToByte(inStream);
        } catch(Throwable e) {
            TBSdkLog.e(TAG, "urlToByte error", e);
        } finally {
            if(inStream != null) {
                try {
                    inStream.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }
}
