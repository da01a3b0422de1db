/*
 * Builds an HMAC-SHA1 request signature. Each getSign overload joins its fields with '&' in a
 * fixed order, then generateSign keys a Mac with the UTF-8 bytes of accessSecret and passes the
 * MAC of the joined string through HexUtil.encodeHex. The two overloads differ only in whether ext
 * is appended as a final field. Any failure while computing the MAC yields null rather than an
 * exception.
 */
package mtopsdk.security.util;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import anetwork.channel.util.HexUtil;

/**
 * 生成签名的工具类
 * 
 *
 */
public class HmacSha1Utils {
	
	/**
	   * 带ext扩展数据的加密方法 1)String
	 * eCode：appsecurity返回的ecode2) String accessKey：移动终端后台分配的key3) String
	 * requestData：请求的数据json4) String timestamp：时间戳
	   * 5) String method：api名称6) String version：api版本
	 * 7) String sid：session8) String ttid：渠道信息
	 * 9) String deviceId：唯一身份标识10)String lat: 纬度
	 * 11) String lng: 经度12) String ext: 扩展数据
	 */
	
	public final static String getSign(String eCode, String accessKey, String requestData,
			String timestamp, String method,String version,
			String sid,String ttid,String deviceId,String lat,String lng,String ext,String accessSecret) {
	      	
	  	    // Field order defines the signed string, so moving any append changes the sign
	  	    // produced for the same inputs.
	  	    StringBuilder baseStr = new StringBuilder();
	  	    
	  	    baseStr.append(convertNull2Default(eCode));    baseStr.append(SPLIT_STR);
	  	  	// accessKey, requestData, timestamp, method and version skip null conversion, so
	  	  	// StringBuilder writes a null here as the text "null".
	  	  	baseStr.append(accessKey);baseStr.append(SPLIT_STR);
	  	  	baseStr.append(requestData);baseStr.append(SPLIT_STR);
	  	  	baseStr.append(timestamp);baseStr.append(SPLIT_STR);
	  	  	baseStr.append(method);baseStr.append(SPLIT_STR);
	  	  	baseStr.append(version);baseStr.append(SPLIT_STR);
	  	  	baseStr.append(convertNull2Default(sid));baseStr.append(SPLIT_STR);
	  	  	baseStr.append(convertNull2Default(ttid));baseStr.append(SPLIT_STR);
	  	  	baseStr.append(convertNull2Default(deviceId));baseStr.append(SPLIT_STR);
	  	  	baseStr.append(convertNull2Default(lat));baseStr.append(SPLIT_STR);
	  	  	baseStr.append(convertNull2Default(lng));baseStr.append(SPLIT_STR);
	  	  	// ext ends the string with no trailing '&'; e.g. eCode "e", accessKey "k", data "d",
	  	  	// timestamp "1", method "api", version "1.0" and every other field null give
	  	  	// "e&k&d&1&api&1.0&&&&&&".
	  	  	baseStr.append(convertNull2Default(ext));
	  	  	
	  	  	return generateSign(baseStr.toString(), accessSecret);
	  	  }
	
	/**
	   * 加密方法 
	 * 1)String eCode：appsecurity返回的ecode 
	 * 2) String accessKey：移动终端后台分配的key 
	 * 3) String requestData：请求的数据json 
	 * 4) String timestamp：时间戳 
	 * 5) String method：api名称 
	 * 6) String version：api版本 
	 * 7) String sid：session 
	 * 8) String ttid：渠道信息 
	 * 9) String deviceId：唯一身份标识
	 * 10)String lat: 纬度 
	 * 11) String lng: 经度
	 * 
	 */
	
	public final static String getSign(String eCode, String accessKey, String requestData,
									String timestamp, String method, String version,
									String sid, String ttid, String deviceId, String lat, String lng,
									String accessSecret) {
	    
		StringBuilder baseStr = new StringBuilder();
		
		baseStr.append(convertNull2Default(eCode));baseStr.append(SPLIT_STR);
		baseStr.append(accessKey);baseStr.append(SPLIT_STR);
		baseStr.append(requestData);baseStr.append(SPLIT_STR);
		baseStr.append(timestamp);baseStr.append(SPLIT_STR);
		baseStr.append(method);baseStr.append(SPLIT_STR);
		baseStr.append(version);baseStr.append(SPLIT_STR);
		baseStr.append(convertNull2Default(sid));baseStr.append(SPLIT_STR);
		baseStr.append(convertNull2Default(ttid));baseStr.append(SPLIT_STR);
		baseStr.append(convertNull2Default(deviceId));baseStr.append(SPLIT_STR);
		baseStr.append(convertNull2Default(lat));baseStr.append(SPLIT_STR);
		// With the same inputs this overload gives "e&k&d&1&api&1.0&&&&&", one empty segment fewer
		// than the ext form.
		baseStr.append(convertNull2Default(lng));
	  	  	
		return generateSign(baseStr.toString(), accessSecret);
	  	  }
	
	
	/**
	   * 将Null转化为空字符串
	 * 
	 */
	private static String convertNull2Default(String param) {
		
		// Turns a null into an empty segment, so the field keeps its position between separators.
		return null == param ? "" : param;
		
	}
	    
	                          
	/**
	   * 根据baseStr 和 accessSecret 生成签名
	 */
	private static String generateSign(String baseStr, String accessSecret) {
	    
		char[] hexChars = null;
		    
		try {
			
			Mac mac = Mac.getInstance(HMAC_SHA1);
			
			// A null accessSecret throws here and is caught below, making the result null.
			SecretKey secretKey = new SecretKeySpec(accessSecret.getBytes("utf-8"), HMAC_SHA1);
			
			mac.init(secretKey);
			
			byte[] sign = mac.doFinal(baseStr.getBytes("utf-8"));
			    
			// HmacSHA1 yields 20 raw bytes, which are converted to chars before the result String
			// is built.
			hexChars = HexUtil.encodeHex(sign);
			
		} catch (Exception e) {
			
			// Callers must treat null as "no signature".
			return null;
			
		}
		
		return new String(hexChars);
		
	}
	                          
	private static final String HMAC_SHA1 = "HmacSHA1";
	
	private static final String SPLIT_STR = "&";	

}
