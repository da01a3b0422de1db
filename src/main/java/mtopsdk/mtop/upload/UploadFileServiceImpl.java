/*
 * Uploads a local file in steps. The file's size and CRC32 are computed locally, and an mtop API
 * call returns an upload token holding the server address, token string, retry count, timeout and
 * maximum body length. The upload then either POSTs the first chunk or asks the server by HEAD for
 * its current offset and POSTs from there on the patch path. The three network methods share one
 * HttpNetwork instance, build https URLs from the token, send synchronously without network-level
 * retry, and map status codes and headers into Result objects with an error type, code and
 * message. getResumeOffset increments the token's retry counter, and resumeUpload sends that
 * counter without changing it.
 */
package mtopsdk.mtop.upload;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.http.HttpNetwork;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.common.util.HeaderHandlerUtil;
import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.MtopProxy;
import mtopsdk.mtop.domain.BaseOutDo;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.mtop.network.DefaultRequestImpl;
import mtopsdk.mtop.upload.domain.BaseFileInfo;
import mtopsdk.mtop.upload.domain.MtopSysGetUploadTokenRequest;
import mtopsdk.mtop.upload.domain.MtopSysGetUploadTokenResponse;
import mtopsdk.mtop.upload.domain.MtopSysGetUploadTokenResponseData;
import mtopsdk.mtop.upload.domain.UploadFileInfo;
import mtopsdk.mtop.upload.domain.UploadResult;
import mtopsdk.mtop.upload.domain.UploadToken;
import mtopsdk.mtop.upload.util.FileUtil;
import mtopsdk.mtop.util.MtopConvert;
import mtopsdk.mtop.util.MtopProxyUtils;
import mtopsdk.mtop.util.Result;
import mtopsdk.xstate.NetworkClassEnum;
import mtopsdk.xstate.XState;

/**
 * {@link UploadFileService}实现类
 * 整体上传流程：
 * 1. 发起mtop请求获取uploadToken信息：{@link #getUploadToken(UploadFileInfo)}
 * 2. 获取断点续传offset：{@link #getResumeOffset(UploadToken)}
 * 3. 上传数据 ：通过UploadToken，offset信息上传文件：{@link #fileUpload(UploadToken)} 或 {@link #resumeUpload(UploadToken, long)}
 *
 */
public class UploadFileServiceImpl implements UploadFileService {

    private static final String TAG = "mtopsdk.UploadFileServiceImpl";

    /**
     * Each path segment is joined between the server address and the token with no separator
     * added, so an address that ends in a slash would produce a double slash.
     */
    private static final String SCHEMA_HTTPS = "https://";
    private static final String URL_POST    = "/mc/post/";
    private static final String URL_HEAD    = "/mc/head/";
    private static final String URL_PATCH   = "/mc/patch/";

    /**
     * Each request goes out once at the network layer; repeated attempts are counted only through
     * the token's retry counter, which getResumeOffset raises.
     */
    private static final int    NETWORK_RETRY_TIMES = 0;

    /**
     * Shared by getResumeOffset, fileUpload and resumeUpload. It is created once per service
     * instance.
     */
    private Network networkImpl = null;

    public UploadFileServiceImpl() {
        // Reads the global context when the service is built, so a context set later does not
        // reach this instance.
        networkImpl = new HttpNetwork(SDKConfig.getInstance().getGlobalContext());
    }

    /**
     * Checks the file locally before any network call. If the file cannot be read, the error is
     * logged and size and CRC stay zero, which produces ILLEGAL_FILE_ERROR. Every result still
     * carries a token holding the BaseFileInfo, so callers can read the file info even when the
     * request fails.
     */
    @Override
    public Result<UploadToken> getUploadToken(UploadFileInfo fileInfo) {
        Result<UploadToken> result = null;
        long fileSize = 0L;
        long fileCrc = 0L;
        String fileName = "";
        String fileType = "";

        String filePath = fileInfo.getFilePath();
        File file = null;
        try {
            // A null path makes the File constructor throw; the catch absorbs it, file stays null
            // and the size stays zero.
            file = new File(filePath);
            fileSize = file.length();
            fileCrc = FileUtil.getFileCRC32(file);
            fileName = file.getName();
            if (StringUtils.isNotBlank(fileName)) {
                // The type keeps the dot and takes only the last extension: "photo.jpg" gives
                // ".jpg", "a.tar.gz" gives ".gz", and a name with no dot leaves the type empty.
                int index = fileName.lastIndexOf(".");
                if (index >= 0) {
                    fileType = fileName.substring(index);
                }
            }
        } catch (Exception e) {
            TBSdkLog.e(TAG, "get BaseFileInfo error.check filePath=" + filePath + "; ---" + e.toString());
        }
        BaseFileInfo baseFileInfo = new BaseFileInfo(file, fileName, fileType, fileSize);

        // A missing or empty file reports length 0 and is rejected. A computed CRC of exactly zero
        // is also treated as invalid.
        if (fileSize <= 0 || fileCrc <= 0) {
            UploadToken uploadToken = new UploadToken();
            uploadToken.setBaseFileInfo(baseFileInfo);
            result = new Result<UploadToken>(false, "ILLEGAL_FILE_ERROR", "ANDROID_SYS_FILE_INVALID", "无效的上传文件");
            result.setModel(uploadToken);
        } else {
            MtopSysGetUploadTokenRequest inputDO = new MtopSysGetUploadTokenRequest();
            inputDO.setSize(fileSize);
            inputDO.setCrc(fileCrc);
            inputDO.setFileName(fileName);
            if (null != fileInfo.getType()) {
                inputDO.setType(fileInfo.getType().getUploadType());
            }
            // The token request falls back to the 3G network class when XState reports no type.
            // The later upload requests send the raw value, even if it is blank.
            String netType = XState.getNetworkType();
            if (StringUtils.isBlank(netType)) {
                netType = NetworkClassEnum.NET_3G.getNetClass();
            }
            inputDO.setClientNetType(netType);
            inputDO.setBizCode(fileInfo.getBizCode());
            inputDO.setPrivateData(fileInfo.getPrivateData());
            inputDO.setUserNick(fileInfo.getOwnerNick());

            result = getUploadToken(baseFileInfo, inputDO);
        }

        return result;
    }

    /**
     * 发起mtop请求获取uploadToken
     */
    private Result<UploadToken> getUploadToken(BaseFileInfo baseFileInfo, MtopSysGetUploadTokenRequest request) {
        Result<UploadToken> result = null;

        // syncApiCall returns the response directly, so this method waits for the server before
        // building the result.
        MtopProxy proxy = new MtopProxy(MtopConvert.inputDoToMtopRequest(request), null, null, null);
        MtopResponse response = proxy.syncApiCall();
        // The token is created before the outcome is known, so every branch below gets it attached
        // as the model.
        UploadToken token = new UploadToken();
        token.setBaseFileInfo(baseFileInfo);
        // The checks run in a fixed order: API success, then network error, then session expiry,
        // then any other failure carrying the server's own ret code and message.
        if (response.isApiSuccess()) {
            BaseOutDo outputDo = MtopConvert.mtopResponseToOutputDO(response, MtopSysGetUploadTokenResponse.class);
            // A success response whose body cannot be converted, or that has no data, is still
            // reported as an upload failure.
            if (null != outputDo && null != outputDo.getData()) {
                MtopSysGetUploadTokenResponseData data = (MtopSysGetUploadTokenResponseData) outputDo.getData();
                token.setToken(data.getToken());
                token.setRetryCount(data.getRetryCount());
                token.setServerAddress(data.getServerAddress());
                token.setTimeout(data.getTimeout());
                token.setMaxBodyLength(data.getMaxBodyLength());
                result = new Result<UploadToken>();
            } else {
                result = new Result<UploadToken>(false, "OTHER_UPLOAD_ERROR", "ANDROID_SYS_FILE_UPLOAD_FAIL", "文件上传失败");
            }

        } else if (response.isNetworkError()) {
            result = new Result<UploadToken>(false, "NETWORK_ERROR", "ANDROID_SYS_NETWORK_ERROR", "网络错误");
        } else if (response.isSessionInvalid()) {
            result = new Result<UploadToken>(false, "SESSION_EXPIRE_ERROR", response.getRetCode(), response.getRetMsg());
        } else {
            result = new Result<UploadToken>(false, "OTHER_UPLOAD_ERROR", response.getRetCode(), response.getRetMsg());
        }
        // The model is always set here, including on failure, so the caller keeps the file info
        // for a retry.
        result.setModel(token);

        return result;
    }

    @Override
    public Result<Long> getResumeOffset(UploadToken uploadToken) {
        // Queries the server with HEAD for how many bytes it already holds for this token. The
        // result is that byte count or an error.
        Result<Long> result = null;
        // check
        if (null == uploadToken || !uploadToken.isValid()) {
            result = new Result<Long>(false, "OTHER_UPLOAD_ERROR", "ANDROID_SYS_INVALID_UPLOAD_TOKEN", "上传token为空或者token已失效");
            return result;
        }
        // The counter rises on every call that passes the token check, including calls that then
        // fail on the URL or network. resumeUpload later sends this value as retryTime.
        uploadToken.setRetryTime(uploadToken.getRetryTime() + 1);
        // 组装url
        String url = genUploadUrl(SCHEMA_HTTPS, uploadToken.getServerAddress(), URL_HEAD, uploadToken.getToken());
        Request request = null;
        try {
            // genUploadUrl returns null when a part is blank. new URL(null) throws
            // MalformedURLException, which is caught and reported as an invalid address.
            request = new DefaultRequestImpl(new URL(url));
        } catch (Exception e) {
            TBSdkLog.e(TAG, "gen getResumeOffset address url error", e);
            result = new Result<Long>(false, "OTHER_UPLOAD_ERROR", "ANDROID_SYS_INVALID_UPLOAD_ADDRESS", "无效的上传地址");
            return result;
        }
        // 其他信息
        request.setRetryTime(NETWORK_RETRY_TIMES);
        request.setMethod(MethodEnum.HEAD.getMethod());
        // httpParams
        Map<String, String> httpParams = new HashMap<String, String>();
        httpParams.put("fileName", uploadToken.getBaseFileInfo().fileName);
        httpParams.put("retryTime", String.valueOf(uploadToken.getRetryTime()));
        httpParams.put("clientNetType", XState.getNetworkType());
        // deviceId is sent only when non-blank, while appKey and ttid are always added, even when
        // empty.
        if (StringUtils.isNotBlank(SDKConfig.getInstance().getGlobalDeviceId())) {
            httpParams.put("deviceId", SDKConfig.getInstance().getGlobalDeviceId());
        }
        httpParams.put("appKey", SDKConfig.getInstance().getGlobalAppKey());
        httpParams.put("ttid", SDKConfig.getInstance().getGlobalTtid());
        request.setParams(MtopProxyUtils.createHttpParams(httpParams));

        Response response = networkImpl.syncSend(request, null);
        int statusCode = response.getStatusCode();
        Map<String, List<String>> headers = response.getConnHeadFields();

        // Negative status codes are mapped to a network error before any header is read.
        if (statusCode < 0) {
            result = new Result<Long>(false, "NETWORK_ERROR", "ANDROID_SYS_NETWORK_ERROR", "ANDROID_SYS_NETWORK_ERROR");
        } else if (HttpURLConnection.HTTP_OK == statusCode) {
            long offset = 0L;
            // With an Offset header of "1048576", the result is 1048576. A missing or non-numeric
            // header gives an invalid-offset error instead of a default of zero.
            String offsetStr = HeaderHandlerUtil.getSingleHeaderFieldByKey(headers, "Offset");
            if (StringUtils.isNotBlank(offsetStr)) {
                try {
                    offset = Long.parseLong(offsetStr);
                    result = new Result<Long>(offset);
                } catch (Exception e) {
                    TBSdkLog.e(TAG, "parse offset headerField error ");
                    result = new Result<Long>(false, "OTHER_UPLOAD_ERROR", "ANDROID_SYS_INVALID_UPLOAD_OFFSET", "无效的上传OFFSET");
                }
            } else {
                result = new Result<Long>(false, "OTHER_UPLOAD_ERROR", "ANDROID_SYS_INVALID_UPLOAD_OFFSET", "无效的上传OFFSET");
            }
        } else {
            // The server's Error-Message header serves as both code and message. If the header is
            // absent, both may be null.
            String errMsg = HeaderHandlerUtil.getSingleHeaderFieldByKey(headers, "Error-Message");
            result = new Result<Long>(false, "OTHER_UPLOAD_ERROR", errMsg, errMsg);
        }
        return result;
    }

    /**
     * 使用POST请求上传
     */
    @Override
    public Result<UploadResult> fileUpload(UploadToken uploadToken) {
        // Sends the first chunk of the file from byte 0 with POST. The result tells the caller
        // whether the whole file has been accepted.
        Result<UploadResult> result = null;
        if (null == uploadToken || !uploadToken.isValid()) {
            result = new Result<UploadResult>(false, "OTHER_UPLOAD_ERROR", "ANDROID_SYS_INVALID_UPLOAD_TOKEN", "上传token为空或者token已失效");
            return result;
        }
        // 组装url
        String url = genUploadUrl(SCHEMA_HTTPS, uploadToken.getServerAddress(), URL_POST, uploadToken.getToken());
        Request request = null;
        try {
            request = new DefaultRequestImpl(new URL(url));
        } catch (Exception e) {
            TBSdkLog.e(TAG, "gen upload address url error", e);
            result = new Result<UploadResult>(false, "OTHER_UPLOAD_ERROR", "ANDROID_SYS_INVALID_UPLOAD_ADDRESS", "无效的上传地址");
            return result;
        }
        // 其他信息
        request.setRetryTime(NETWORK_RETRY_TIMES);
        request.setMethod(MethodEnum.POST.getMethod());
        // 请求体相关
        File file = uploadToken.getBaseFileInfo().file;
        long fileSize = uploadToken.getBaseFileInfo().fileSize;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("content-type", "application/octet-stream");
        // Entity-Length announces the whole file, while Content-Length is capped at the chunk
        // size. For a 5,000,000-byte file and a maximum of 2,000,000, Entity-Length is 5,000,000
        // and Content-Length is 2,000,000.
        headers.put("Entity-Length", String.valueOf(fileSize));
        if (fileSize <= uploadToken.getMaxBodyLength()) {
            headers.put("Content-Length", String.valueOf(fileSize));
        } else {// Content-Length 值不高于分块大小
            headers.put("Content-Length", String.valueOf(uploadToken.getMaxBodyLength()));
        }
        request.setHeaders(MtopProxyUtils.createHttpHeaders(headers));
        // httpParams
        Map<String, String> httpParams = new HashMap<String, String>();
        httpParams.put("fileName", uploadToken.getBaseFileInfo().fileName);
        // This request takes deviceId, appKey and ttid from XState, while getResumeOffset and
        // resumeUpload read them from SDKConfig.
        httpParams.put("clientNetType", XState.getNetworkType());
        if (StringUtils.isNotBlank(XState.getDeviceId())) {
            httpParams.put("deviceId", XState.getDeviceId());
        }
        httpParams.put("appKey", XState.getAppkey());
        httpParams.put("ttid", XState.getTtid());
        request.setParams(MtopProxyUtils.createHttpParams(httpParams));

        // The body handler starts at byte 0 and is limited to the same maximum used for
        // Content-Length above.
        request.setBodyHandler(new FileUploadBodyHandlerImpl(file, 0L, uploadToken.getMaxBodyLength()));
        // 发起上传请求
        Response response = networkImpl.syncSend(request, null);
        int statusCode = response.getStatusCode();
        Map<String, List<String>> responseHeaders = response.getConnHeadFields();

        if (statusCode < 0) {
            result = new Result<UploadResult>(false, "NETWORK_ERROR", "ANDROID_SYS_NETWORK_ERROR", "ANDROID_SYS_NETWORK_ERROR");
        } else if (HttpURLConnection.HTTP_OK == statusCode) {
            // A 200 response counts as complete only with a Location header. Without one, it is
            // reported as an upload failure.
            String location = HeaderHandlerUtil.getSingleHeaderFieldByKey(responseHeaders, "Location");
            if (StringUtils.isNotBlank(location)) {
                result = new Result<UploadResult>(new UploadResult(true, location));
            } else {
                result = new Result<UploadResult>(false, "OTHER_UPLOAD_ERROR", "ANDROID_SYS_FILE_UPLOAD_FAIL", "文件上传失败");
            }
        } else if (HttpURLConnection.HTTP_CREATED == statusCode) {
            // A 201 response is a successful result with an unfinished UploadResult and no
            // location. This separates a partly stored file from a finished one.
            result = new Result<UploadResult>(new UploadResult(false, null));
        } else {
            String errMsg = HeaderHandlerUtil.getSingleHeaderFieldByKey(responseHeaders, "Error-Message");
            result = new Result<UploadResult>(false, "OTHER_UPLOAD_ERROR", errMsg, errMsg);
        }

        return result;
    }

    /**
     * 断点续传
     */
    @Override
    public Result<UploadResult> resumeUpload(UploadToken uploadToken, long offset) {
        // Sends the rest of the file from a given offset, one chunk per call. Unlike
        // getResumeOffset, it leaves the retry counter unchanged.
        Result<UploadResult> result = null;
        if (null == uploadToken || !uploadToken.isValid()) {
            result = new Result<UploadResult>(false, "OTHER_UPLOAD_ERROR", "ANDROID_SYS_INVALID_UPLOAD_TOKEN", "上传token为空或者token已失效");
            return result;
        }
        // 组装url
        String url = genUploadUrl(SCHEMA_HTTPS, uploadToken.getServerAddress(), URL_PATCH, uploadToken.getToken());
        Request request = null;
        try {
            request = new DefaultRequestImpl(new URL(url));
        } catch (Exception e) {
            TBSdkLog.e(TAG, "gen resumeUpload address url error", e);
            result = new Result<UploadResult>(false, "OTHER_UPLOAD_ERROR", "ANDROID_SYS_INVALID_UPLOAD_ADDRESS", "无效的上传地址");
            return result;
        }
        // 其他信息
        request.setRetryTime(NETWORK_RETRY_TIMES);
        request.setMethod(MethodEnum.POST.getMethod());
        // 请求体相关
        File file = uploadToken.getBaseFileInfo().file;
        // 断点续传情景下，根据偏移量修正文件长度
        long contentLength = uploadToken.getBaseFileInfo().fileSize - offset;
        // An offset beyond the file size fails at once. An offset equal to the size gives a
        // Content-Length of 0, and the request is still sent.
        if (contentLength < 0) {
            result = new Result<UploadResult>(false, "OTHER_UPLOAD_ERROR", "ANDROID_SYS_FILE_UPLOAD_FAIL", "文件上传失败");
            return result;
        }
        // 分片大小处理
        long patchSize = uploadToken.getMaxBodyLength();
        // With a file of 5,000,000 bytes, a chunk size of 2,000,000 and offset 4,000,000, the
        // length is 1,000,000. At offset 1,000,000, the remaining 4,000,000 is capped to
        // 2,000,000.
        if (contentLength > patchSize) {
            contentLength = patchSize;
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("content-type", "application/offset+octet-stream");
        // No Entity-Length is sent here. The Offset header tells the server where these bytes
        // start.
        headers.put("Offset", String.valueOf(offset));
        headers.put("Content-Length", String.valueOf(contentLength));
        request.setHeaders(MtopProxyUtils.createHttpHeaders(headers));
        // httpParams
        Map<String, String> httpParams = new HashMap<String, String>();
        httpParams.put("fileName", uploadToken.getBaseFileInfo().fileName);
        // The value sent is the one last set by getResumeOffset, so calling it first makes each
        // resume report its attempt number.
        httpParams.put("retryTime", String.valueOf(uploadToken.getRetryTime()));
        httpParams.put("clientNetType", XState.getNetworkType());
        if (StringUtils.isNotBlank(SDKConfig.getInstance().getGlobalDeviceId())) {
            httpParams.put("deviceId", SDKConfig.getInstance().getGlobalDeviceId());
        }
        httpParams.put("appKey", SDKConfig.getInstance().getGlobalAppKey());
        httpParams.put("ttid", SDKConfig.getInstance().getGlobalTtid());
        request.setParams(MtopProxyUtils.createHttpParams(httpParams));
        // The handler starts reading at the offset and receives the full chunk size, not the
        // possibly smaller contentLength computed above.
        request.setBodyHandler(new FileUploadBodyHandlerImpl(file, offset, patchSize));
        // 发起上传请求
        Response response = networkImpl.syncSend(request, null);
        int statusCode = response.getStatusCode();
        Map<String, List<String>> responseHeaders = response.getConnHeadFields();

        if (statusCode < 0) {
            result = new Result<UploadResult>(false, "NETWORK_ERROR", "ANDROID_SYS_NETWORK_ERROR", "ANDROID_SYS_NETWORK_ERROR");
        } else if (HttpURLConnection.HTTP_OK == statusCode) {
            result = new Result<UploadResult>();
            String location = HeaderHandlerUtil.getSingleHeaderFieldByKey(responseHeaders, "Location");
            if (StringUtils.isNotBlank(location)) {
                result.setModel(new UploadResult(true, location));
            } else {
                result.setModel(new UploadResult(false, null));
            }
        } else {
            String errMsg = HeaderHandlerUtil.getSingleHeaderFieldByKey(responseHeaders, "Error-Message");
            result = new Result<UploadResult>(false, "OTHER_UPLOAD_ERROR", errMsg, errMsg);
        }

        return result;
    }

    /**
     * url组装
     */
    private String genUploadUrl(String schema, String address, String methodPath, String token) {
        // check
        if (StringUtils.isBlank(schema) || StringUtils.isBlank(address) || StringUtils.isBlank(methodPath)
                || StringUtils.isBlank(token)) {
            // A null return makes the caller's URL constructor throw, which turns into the
            // invalid-address result.
            return null;
        }
        // The parts are concatenated as given, so the schema must carry "://" and the path must
        // carry its leading and trailing slashes.
        StringBuilder url = new StringBuilder(schema);
        url.append(address);
        url.append(methodPath);
        url.append(token);
        return url.toString();
    }

    public static void main(String[] args) {
        // Prints the CRC32 of a fixed local path through the path-based FileUtil overload. None of
        // the service methods call this.
        String filePath = "D:\\test\\json\\test.json";
        System.out.println(FileUtil.getFileCRC32(filePath));
    }
}
