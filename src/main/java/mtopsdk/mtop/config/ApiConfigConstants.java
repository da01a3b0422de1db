/*
 * Shared names for the ssl and spdy top-level configuration keys.
 */
package mtopsdk.mtop.config;

/**
 * 该类保存顶级Key-Value形式的配置项常量类
 *     以顶级Key-Value形式保存，对不同项目或其他ApiConfig，可以自己定义一套
 *
 */
public class ApiConfigConstants {
	public static final String SSL = "ssl";
	public static final String SPDY = "spdy";
}
