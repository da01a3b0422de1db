/*
 * Holds an upload's outcome. Only the constructor sets the finished flag and the location, and
 * there are no setters, so both stay fixed once built.
 */
package mtopsdk.mtop.upload.domain;

/**
 * 上传结果：是否已全部上传，完成后文件的地址
 */
public class UploadResult {

    private boolean isFinish;

    private String location;

    public UploadResult(boolean isFinish, String location) {
        this.isFinish = isFinish;
        this.location = location;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public String getLocation() {
        return location;
    }
}
