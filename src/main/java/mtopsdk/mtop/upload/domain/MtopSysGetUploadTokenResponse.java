/*
 * Output object of the upload-token API; the answer's "data" JSON maps onto its data field, which
 * getData returns.
 */
package mtopsdk.mtop.upload.domain;

import mtopsdk.mtop.domain.BaseOutDo;

/**
 * mtop.sys.getUploadToken 的响应
 */
public class MtopSysGetUploadTokenResponse extends BaseOutDo {

    private MtopSysGetUploadTokenResponseData data;

    @Override
    public MtopSysGetUploadTokenResponseData getData() {
        return data;
    }
}
