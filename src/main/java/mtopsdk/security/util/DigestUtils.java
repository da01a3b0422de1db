/*
 * Hashes everything a stream yields with MD5, reading it in 4 KB blocks, and turns the digest
 * bytes into hex through HexUtil.
 */
package mtopsdk.security.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import anetwork.channel.util.HexUtil;

/**
 * Message digests as lower-case hex.
 */
public class DigestUtils {

    /**
     * MD5 of everything the stream gives.
     */
    public static String md5ToHex(InputStream in) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] buf = new byte[4096];
        int n;
        // Only the n bytes actually read are hashed. The stream is read to its end and left open,
        // so the caller still has to close it.
        while ((n = in.read(buf)) != -1) {
            md5.update(buf, 0, n);
        }
        return new String(HexUtil.encodeHex(md5.digest()));
    }
}
