/*
 * Upload steps: getUploadToken for a file, then fileUpload with that token, or getResumeOffset and
 * resumeUpload from that offset to continue after a break; each returns a Result.
 */
package mtopsdk.mtop.upload;

import mtopsdk.mtop.upload.domain.UploadFileInfo;
import mtopsdk.mtop.upload.domain.UploadResult;
import mtopsdk.mtop.upload.domain.UploadToken;
import mtopsdk.mtop.util.Result;

/**
 * 文件上传服务：取uploadToken，上传（分片），取断点offset，断点续传
 */
public interface UploadFileService {

    Result<UploadToken> getUploadToken(UploadFileInfo fileInfo);

    Result<Long> getResumeOffset(UploadToken uploadToken);

    Result<UploadResult> fileUpload(UploadToken uploadToken);

    Result<UploadResult> resumeUpload(UploadToken uploadToken, long offset);
}
