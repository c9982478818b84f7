/*
 * Holds the logged-in user's session and settings in static fields, acting as an in-memory cache
 * over the app's preference store. Most getters read the preference only while their field is null
 * (or, for deltaT, zero) and keep that value afterwards, so a preference written later is not seen
 * until clear resets the field. Most setters are private, so those values come only from
 * preferences. ldapEnable and md5Enable have no preference fallback and hold only what their
 * public setters put there.
 */
package com.meltetra.project.oem.utils;

import com.ralsaria.framework2.utils.AppInitializer;

public class UserConfig {
    private static String jid;
    private static String accountId;
    private static String pid;
    private static String loginPwd;
    private static String imPwd;
    private static String userName;
    private static String hasAdvert;
    private static String ftpHost;
    private static String ftpPort;
    private static String zmqAddress;
    private static long deltaT;
    private static String loginName;
    private static String ldapEnable;
    private static String md5Enable;
    private static Boolean vibrate;
    private static Boolean sound;
    private static Boolean presenceSort;
    private static String pushOrgState;
    private static String port;
    private static String host;

    private static void setFtpHost(String ftpHost) {
        UserConfig.ftpHost = ftpHost;
    }

    private static void setFtpPort(String ftpPort) {
        UserConfig.ftpPort = ftpPort;
    }

    private static void setLoginName(String loginName) {
        UserConfig.loginName = loginName;
    }

    private static void setHost(String host) {
        UserConfig.host = host;
    }
    private static void setJid(String jid) {
        UserConfig.jid = jid;
    }

    private static void setAccountId(String accountId) {
        UserConfig.accountId = accountId;
    }

    private static void setPid(String pid) {
        UserConfig.pid = pid;
    }

    private static void setLoginPwd(String loginPwd) {
        UserConfig.loginPwd = loginPwd;
    }

    private static void setImPwd(String imPwd) {
        UserConfig.imPwd = imPwd;
    }

    private static void setUserName(String userName) {
        UserConfig.userName = userName;
    }

    private static void setPushOrgState(String pushOrgState) {
        UserConfig.pushOrgState = pushOrgState;
    }

    private static void setZmqAddress(String zmqAddress) {
        UserConfig.zmqAddress = zmqAddress;
    }

    private static void setHasAdvert(String hasAdvert) {
        UserConfig.hasAdvert = hasAdvert;
    }

    private static void setPort(String port) {
        UserConfig.port = port;
    }

    /**
     * Resets every cached field except ldapEnable and md5Enable, so the next getter calls reload
     * from preferences. deltaT goes back to 0, which marks it as not loaded.
     */
    public static void clear() {
        clearLoginConfig();

        setJid(null);
        setAccountId(null);
        setPid(null);
        setImPwd(null);
        setUserName(null);
        setPushOrgState(null);
        setHasAdvert(null);
        setFtpHost(null);
        setFtpPort(null);
        setZmqAddress(null);
        setSound(null);
        setVibrate(null);
        setPresenceSort(null);
        setDeltaT(0);
    }

    /**
     * Resets only login name, password, port and host, and leaves the rest of the session cached.
     */
    public static void clearLoginConfig() {
        setLoginName(null);
        setLoginPwd(null);
        setPort(null);
        setHost(null);
    }

    public static String getAccountID() {
        if (accountId == null) {
            setAccountId((String) AppInitializer.getPrefsHelper().getPref("account_id"));
        }

        return accountId;
    }

    public static long getDeltaT() {
        // Zero doubles as "not loaded", so a stored delta of 0 is read from preferences again on
        // every call. 0L is the fallback when the key is absent.
        if (deltaT == 0) {
            setDeltaT(AppInitializer.getPrefsHelper().getPref("delta_t", 0L));
        }

        return deltaT;
    }

    public static String getFtpHost() {
        if (ftpHost == null) {
            // The FTP host and port come from preferences written by the server configuration
            // fetch. They are read only while the field is null, so new values appear here only
            // after clear has run.
            setFtpHost((String) AppInitializer.getPrefsHelper().getPref("ftp_host"));
        }

        return ftpHost;
    }

    public static String getFtpPort() {
        if (ftpPort == null) {
            setFtpPort((String) AppInitializer.getPrefsHelper().getPref("ftp_port"));
        }

        return ftpPort;
    }

    public static String getHasAdvert() {
        if (hasAdvert == null) {
            // Defaults to "0" when no preference exists. Once set, the field is not null, so later
            // calls skip the store.
            setHasAdvert(AppInitializer.getPrefsHelper().getPref("has_advert", "0"));
        }

        return hasAdvert;
    }

    public static String getHost() {
        if (host == null) {
            setHost((String) AppInitializer.getPrefsHelper().getPref("host"));
        }

        return host;
    }

    public static String getImPwd() {
        if (imPwd == null) {
            setImPwd((String) AppInitializer.getPrefsHelper().getPref("im_pwd"));
        }

        return imPwd;
    }

    public static String getJid() {
        if (jid == null) {
            setJid((String) AppInitializer.getPrefsHelper().getPref("jid"));
        }

        return jid;
    }

    public static String getLdapEnable() {
        return ldapEnable;
    }

    public static String getLoginName() {
        if (loginName == null) {
            setLoginName((String) AppInitializer.getPrefsHelper().getPref("login_name"));
        }

        return loginName;
    }

    public static String getLoginPwd() {
        if (loginPwd == null) {
            setLoginPwd((String) AppInitializer.getPrefsHelper().getPref("login_pwd"));
        }

        return loginPwd;
    }

    public static String getMd5Enable() {
        return md5Enable;
    }

    public static String getPid() {
        if (pid == null) {
            // The pid is read from the "user_id" preference key.
            setPid((String) AppInitializer.getPrefsHelper().getPref("user_id"));
        }

        return pid;
    }

    public static String getPort() {
        if (port == null) {
            setPort((String) AppInitializer.getPrefsHelper().getPref("port"));
        }

        return port;
    }

    public static Boolean getPresenceSort() {
        if (presenceSort == null) {
            // Presence sort, sound and vibrate default to true when their preference is missing.
            setPresenceSort(AppInitializer.getPrefsHelper().getPref("presence_sort", true));
        }

        return presenceSort;
    }

    public static String getPushOrgState() {
        if (pushOrgState == null) {
            setPushOrgState((String) AppInitializer.getPrefsHelper().getPref("push_org_state"));
        }

        return pushOrgState;
    }

    public static Boolean getSound() {
        if (sound == null) {
            setSound(AppInitializer.getPrefsHelper().getPref("is_sound", true));
        }

        return sound;
    }

    public static String getUserName() {
        if (userName == null) {
            setUserName((String) AppInitializer.getPrefsHelper().getPref("username"));
        }

        return userName;
    }

    public static Boolean getVibrate() {
        if (vibrate == null) {
            setVibrate(AppInitializer.getPrefsHelper().getPref("is_vibrate", true));
        }

        return vibrate;
    }

    public static String getZmqAddress() {
        if (zmqAddress == null) {
            setZmqAddress((String) AppInitializer.getPrefsHelper().getPref("zmq_address"));
        }

        return zmqAddress;
    }

    public static void setDeltaT(long deltaT) {
        UserConfig.deltaT = deltaT;
    }

    /**
     * Set from the server configuration fetch. clear resets neither this flag nor the MD5 flag.
     */
    public static void setLdapEnable(String ldapEnable) {
        UserConfig.ldapEnable = ldapEnable;
    }

    public static void setMd5Enable(String md5Enable) {
        UserConfig.md5Enable = md5Enable;
    }

    public static void setPresenceSort(Boolean presenceSort) {
        UserConfig.presenceSort = presenceSort;
    }

    public static void setSound(Boolean sound) {
        UserConfig.sound = sound;
    }

    public static void setVibrate(Boolean vibrate) {
        UserConfig.vibrate = vibrate;
    }
}
