/*
 * Declares three ways to derive a request signature from a query-parameter map and a DataContext
 * that supplies the app credentials.
 */
package mtopsdk.security.util;

import java.util.HashMap;

public interface ISecretUtil {
	
    public String getMtopSign(HashMap<String, String> queryParm, DataContext context);
    
    public String getMtopSignApi4(HashMap<String, String> queryParm, DataContext context);
    
    public String getMtopSignApi4Ext(HashMap<String, String> queryParm, DataContext context);
    
}
