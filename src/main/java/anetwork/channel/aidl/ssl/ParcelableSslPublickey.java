/*
 * Carries an SSL public key across a Parcel as two byte arrays, module and exponent, plus a
 * version sequence number and an error code. writeToParcel writes each array as a length int
 * followed by the array, or just a 0 length when the array is null or empty, and then the two
 * ints. readFromParcel reads the same fields in the same order and allocates an array only for a
 * positive length, so null and empty arrays both come back as null. CREATOR delegates to
 * readFromParcel.
 */
package anetwork.channel.aidl.ssl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import mtopsdk.common.util.TBSdkLog;

/**
 * 此类为网络库SSL公钥证书数据包装类.
 */
public class ParcelableSslPublickey implements Parcelable {

    private static final String TAG = "ANet.SSL-ParcelablePublickey";

    public byte[] module;

    public byte[] exponent;

    /**
     * Starts at 1, and a read that fails before the version int leaves this default in place.
     */
    public int versionSeqNum = 1;

    /**
     * Starts at -1 and, like versionSeqNum, keeps that value when readFromParcel fails early.
     */
    public int errorCode = -1;

    /**
     * Size of the destination parcel, recorded after each writeToParcel whether or not it
     * succeeded; 0 until the first write.
     */
    private int dataSize;

    public ParcelableSslPublickey() {
    }

    public ParcelableSslPublickey(byte[] module, byte[] exponent, int seqnum, int errorCode) {
        this.module = module;
        this.exponent = exponent;
        this.versionSeqNum = seqnum;
        this.errorCode = errorCode;
    }

    @Override
    public int describeContents() {
        // Returns the recorded parcel size, so it is 0 before any write.
        return this.dataSize;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }
        // Errors while writing are logged, not thrown, and can leave a partly written parcel; the
        // finally block still records its size.
        try {
            if (this.module == null || this.module.length == 0) {
                dest.writeInt(0);
            } else {
                dest.writeInt(this.module.length);
                dest.writeByteArray(this.module);
            }
            if (this.exponent == null || this.exponent.length == 0) {
                dest.writeInt(0);
            } else {
                dest.writeInt(this.exponent.length);
                dest.writeByteArray(this.exponent);
            }
            dest.writeInt(versionSeqNum);
            dest.writeInt(errorCode);

        } catch (Throwable t) {

            TBSdkLog.e(TAG, "[writeToParcel]", t);
        } finally {
            this.dataSize = dest.dataSize();
        }
    }

    /**
     * Always returns an object: errors are logged and the partly filled wrapper is returned, so a
     * null source gives an object holding only the defaults.
     */
    public static ParcelableSslPublickey readFromParcel(Parcel source) {
        ParcelableSslPublickey wrapper = new ParcelableSslPublickey();
        try {
            int len = source.readInt();
            if (len > 0) {
                wrapper.module = new byte[len];
                // The array is sized from the length int that precedes it.
                source.readByteArray(wrapper.module);
            }
            len = source.readInt();
            if (len > 0) {
                wrapper.exponent = new byte[len];
                source.readByteArray(wrapper.exponent);
            }
            wrapper.versionSeqNum = source.readInt();
            wrapper.errorCode = source.readInt();

        } catch (Throwable t) {
            TBSdkLog.e(TAG, "[readFromParcel]", t);
        }
        return wrapper;

    }

    public static final Creator<ParcelableSslPublickey> CREATOR = new Creator<ParcelableSslPublickey>() {

        @Override
        public ParcelableSslPublickey createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public ParcelableSslPublickey[] newArray(int size) {
            return new ParcelableSslPublickey[size];
        }
    };

    @Override
    public String toString() {
        // module is shown decoded as a String and exponent as a list of byte values.
        return "ParcelableSslPublickey [module=" + (this.module == null ? "" : new String(this.module)) + ", exponent="
                + Arrays.toString(this.exponent) + ", seqnum=" + this.versionSeqNum + ", error=" + this.errorCode
                + ", dataSize=" + this.dataSize + "]";
    }
}
