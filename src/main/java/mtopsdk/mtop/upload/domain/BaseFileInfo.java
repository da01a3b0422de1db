/*
 * Describes a file to upload: its File, name, extension and size, given to the constructor and
 * kept in public fields.
 */
package mtopsdk.mtop.upload.domain;

import java.io.File;

/**
 * 上传文件的基本信息
 */
public class BaseFileInfo {

    public File file;

    public String fileName;

    /**
     * 文件扩展名，如".jpg"
     */
    public String fileType;

    public long fileSize;

    public BaseFileInfo(File file, String fileName, String fileType, long fileSize) {
        this.file = file;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
    }
}
