/*
 * Input object of the upload-token API. MtopConvert reads the API_NAME, VERSION, NEED_ECODE and
 * NEED_SESSION constants to name the call, and the other fields become the request's data. The
 * fields have only setters, so they are filled before the object is turned into an MtopRequest,
 * for example by MtopBuilder's constructor.
 */
package mtopsdk.mtop.upload.domain;

import mtopsdk.mtop.domain.IMTOPDataObject;

/**
 * 获取上传token的请求：mtop.sys.getUploadToken 1.0，数据为文件大小、CRC32、文件名等
 */
public class MtopSysGetUploadTokenRequest implements IMTOPDataObject {

    public static final String API_NAME = "mtop.sys.getUploadToken";

    public static final String VERSION = "1.0";

    /**
     * Both flags are false, so the call asks for neither the ecode nor the session.
     */
    public static final boolean NEED_ECODE = false;

    public static final boolean NEED_SESSION = false;

    private long size;

    private long crc;

    private String fileName;

    private String type;

    private String clientNetType;

    private String bizCode;

    private String privateData;

    private String userNick;

    public void setSize(long size) {
        this.size = size;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setClientNetType(String clientNetType) {
        this.clientNetType = clientNetType;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public void setPrivateData(String privateData) {
        this.privateData = privateData;
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }
}
