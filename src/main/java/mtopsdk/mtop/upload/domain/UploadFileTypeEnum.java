/*
 * Lists the four kinds of file an upload may have; each carries the lower-case name that
 * getUploadType returns.
 */
package mtopsdk.mtop.upload.domain;

/**
 * 上传文件类型
 */
public enum UploadFileTypeEnum {
    IMAGE("image"), AUDIO("audio"), VIDEO("video"), OTHER("other");

    private String uploadType;

    UploadFileTypeEnum(String uploadType) {
        this.uploadType = uploadType;
    }

    public String getUploadType() {
        return uploadType;
    }
}
