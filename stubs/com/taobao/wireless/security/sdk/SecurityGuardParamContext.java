// Stand-in for the security guard SDK's sign request: app key, request type and the fields.
package com.taobao.wireless.security.sdk;

import java.util.Map;

public class SecurityGuardParamContext {

    public String appKey;

    public int requestType;

    public Map<String, String> paramMap;
}
