/*
 * Copies each map entry into a network Param or an Apache BasicHeader, keeping the map's iteration
 * order. An empty map gives an empty list.
 */
package mtopsdk.mtop.util;

import anetwork.channel.Param;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Turns maps into a request's parameters and headers.
 */
public class MtopProxyUtils {

    public static List<Param> createHttpParams(Map<String, String> params) {
        List<Param> list = new ArrayList<Param>();
        // The map must not be null, since entrySet is called on it directly.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            list.add(new Param(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    public static List<Header> createHttpHeaders(Map<String, String> headers) {
        List<Header> list = new ArrayList<Header>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            list.add(new BasicHeader(entry.getKey(), entry.getValue()));
        }
        return list;
    }
}
