/*
 * Holds the cache settings for one API and version: its scope, its block name, query fields left
 * out of the cache key, and switches for offline reads, caching and push.
 */
package mtopsdk.mtop.cache.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 单个Api的缓存配置抽象
 */
public class ApiCacheDo implements Serializable{

	private static final long serialVersionUID = -6169477447314447135L;
	/**
     * api名称
     */
    public String       api;
    /**
     * api版本号
     */
    public String       v;
    /**
     * 该缓存的生效范围
     */
    public String       scope;
    /**
     * 对应缓存Block名称
     */
    public String       blockName;
    /**
     * 排除在缓存Key之外的字段
     */
    public List<String> excludeQueryList;
    /**
     * 该API在服务端异常情况下，是否查询缓存
     */
    public boolean      offlineOp;
    /**
     * 该API是否允许缓存
     */
    public boolean      cache;
    /**
     * 是否支持推送
     */
    public boolean      push;

    /**
     * 获取API缓存配置KEY（ api$v ）
     */
    public String getKey() {

        // Builds "api$v" in lower case, so "Mtop.Foo" with "1.0" gives "mtop.foo$1.0".
        StringBuilder sb = new StringBuilder();
        // A null api or v is left out but the "$" is always kept, so both null gives "$".
        if (api != null) {
            sb.append(api.toLowerCase());
        }
        sb.append("$");
        if (v != null) {
            sb.append(v.toLowerCase());
        }
        return sb.toString();
    }

    @Override
    public String toString() {

        return "ApiCacheDo [api=" + api + ", v=" + v + ", scope=" + scope + ", blockName=" + blockName
               + ", excludeQueryList=" + excludeQueryList + ", offlineOp=" + offlineOp + ", cache=" + cache + ", push="
               + push + "]";
    }

}
