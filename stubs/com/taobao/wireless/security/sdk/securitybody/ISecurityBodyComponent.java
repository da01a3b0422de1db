// Stand-in for the security guard SDK's security body component.
package com.taobao.wireless.security.sdk.securitybody;

public interface ISecurityBodyComponent {

    void initSecurityBody(String appKey);

    String getSecurityBodyData(String time, String appKey);
}
