/*
 * Describes one file to upload as a plain bean. The five fields are set and read through getters
 * and setters with no checks, so any of them may still be null when read.
 */
package mtopsdk.mtop.upload.domain;

/**
 * 待上传文件的描述：路径、类型、业务码、私有数据、上传者昵称
 */
public class UploadFileInfo {

    private String filePath;

    /**
     * This is the kind of file. Each UploadFileTypeEnum constant carries the lower-case string
     * that getUploadType returns for it.
     */
    private UploadFileTypeEnum type;

    private String bizCode;

    private String privateData;

    private String ownerNick;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public UploadFileTypeEnum getType() {
        return type;
    }

    public void setType(UploadFileTypeEnum type) {
        this.type = type;
    }

    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public String getPrivateData() {
        return privateData;
    }

    public void setPrivateData(String privateData) {
        this.privateData = privateData;
    }

    public String getOwnerNick() {
        return ownerNick;
    }

    public void setOwnerNick(String ownerNick) {
        this.ownerNick = ownerNick;
    }
}
