/*
 * Holds the SDK's global settings in one shared instance: context, app keys, environment, app
 * version, save-file root dir, device id, ttid, signer and gateway domain. Each setter returns the
 * instance so settings can be chained. Every field is volatile, so a value set on one thread is
 * seen by others. Mtop.instance(context) reads these, fills in the context and a missing save-file
 * dir, and copies app key, ttid and device id into XState, so those three must be set before that
 * call to reach XState.
 */
package mtopsdk.mtop.global;

import android.content.Context;

import mtopsdk.mtop.domain.EnvModeEnum;
import mtopsdk.security.ISign;

/**
 * The SDK's global settings. The host app sets them before Mtop.instance(context), which fills in
 * the context and copies them into XState.
 */
public class SDKConfig {

    private static final SDKConfig config = new SDKConfig();

    private volatile Context globalContext;
    private volatile String globalAppKey;
    private volatile String globalSecurityAppKey;
    /**
     * ONLINE unless the host app picks another environment.
     */
    private volatile EnvModeEnum globalEnvMode = EnvModeEnum.ONLINE;
    private volatile String globalAppVersion;
    private volatile String globalSaveFileRootDir;
    private volatile String globalDeviceId;
    private volatile String globalTtid;
    /**
     * Without a signer, Mtop's start logs an error and calls go out unsigned.
     */
    private volatile ISign globalSign;
    /**
     * host[:port] of the API gateway, e.g. "127.0.0.1:8080"
     */
    private volatile String globalDomain;

    /**
     * Private, so the instance from getInstance is the only one.
     */
    private SDKConfig() {
    }

    public static SDKConfig getInstance() {
        return config;
    }

    public Context getGlobalContext() {
        return globalContext;
    }

    /**
     * Mtop's start overwrites this with the application context it was given.
     */
    public SDKConfig setGlobalContext(Context globalContext) {
        this.globalContext = globalContext;
        return this;
    }

    public String getGlobalAppKey() {
        return globalAppKey;
    }

    public SDKConfig setGlobalAppKey(String globalAppKey) {
        this.globalAppKey = globalAppKey;
        return this;
    }

    public String getGlobalSecurityAppKey() {
        return globalSecurityAppKey;
    }

    public SDKConfig setGlobalSecurityAppKey(String globalSecurityAppKey) {
        this.globalSecurityAppKey = globalSecurityAppKey;
        return this;
    }

    public EnvModeEnum getGlobalEnvMode() {
        return globalEnvMode;
    }

    public SDKConfig setGlobalEnvMode(EnvModeEnum globalEnvMode) {
        this.globalEnvMode = globalEnvMode;
        return this;
    }

    public String getGlobalAppVersion() {
        return globalAppVersion;
    }

    public SDKConfig setGlobalAppVersion(String globalAppVersion) {
        this.globalAppVersion = globalAppVersion;
        return this;
    }

    public String getGlobalSaveFileRootDir() {
        return globalSaveFileRootDir;
    }

    /**
     * When left null, Mtop's start sets it to the app's files dir.
     */
    public SDKConfig setGlobalSaveFileRootDir(String globalSaveFileRootDir) {
        this.globalSaveFileRootDir = globalSaveFileRootDir;
        return this;
    }

    public String getGlobalDeviceId() {
        return globalDeviceId;
    }

    public SDKConfig setGlobalDeviceId(String globalDeviceId) {
        this.globalDeviceId = globalDeviceId;
        return this;
    }

    public String getGlobalTtid() {
        return globalTtid;
    }

    public SDKConfig setGlobalTtid(String globalTtid) {
        this.globalTtid = globalTtid;
        return this;
    }

    public ISign getGlobalSign() {
        return globalSign;
    }

    public SDKConfig setGlobalSign(ISign globalSign) {
        this.globalSign = globalSign;
        return this;
    }

    public String getGlobalDomain() {
        return globalDomain;
    }

    public SDKConfig setGlobalDomain(String globalDomain) {
        this.globalDomain = globalDomain;
        return this;
    }
}
