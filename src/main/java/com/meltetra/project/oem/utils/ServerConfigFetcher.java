/*
 * Fetches a server configuration file over HTTP, stores the values it needs, optionally checks the
 * user's LDAP login, and reports the outcome through a Handler. setHost and setHandler must be
 * called before run, and for the LDAP case also setUsername and setPassword. A failure arrives as
 * message 10 carrying a "message" string; success arrives as empty message 11.
 * ConfigResponseListener handles both Volley callbacks, then either posts success directly or
 * waits for the remote LDAP check.
 */
package com.meltetra.project.oem.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.ralsaria.framework2.net.soap.ProtocolManager;
import com.ralsaria.framework2.net.soap.SoapAction;
import com.ralsaria.framework2.net.volley.VolleyHelper;
import com.ralsaria.framework2.utils.AppInitializer;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.model.ResultModel;
import com.meltetra.project.oem.utils.remote.LdapUserCheckTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 通过异步获取到当前IP所配置的服务器配置信息。
 */
public class ServerConfigFetcher implements Runnable {
    private Context context;
    // Handler，通过该对象将一些信息返回出去。
    private Handler handler;
    private String username;
    private String password;
    private String host;

    public ServerConfigFetcher(Context context) {
        super();
        this.context = context;
    }

    /**
     * Every request this object queues is tagged with itself, so this cancels exactly those
     * requests.
     */
    private void cancelRequests() {
        VolleyHelper.getRequestQueue().cancelAll(this);
    }

    private void sendMessage(String content) {
        Bundle data = new Bundle();
        data.putString("message", content);

        Message message = handler.obtainMessage();
        message.what = 10;
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * 异步任务的运行方法。
     *
     */
    @Override
    public void run() {
        String address = null;
        // checkIpValid picks the file: 0 asks for IMServerCfgWlan.inf and 1 for IMServerCfg.inf,
        // both on port 14132. Any other result is reported as server not found without sending a
        // request.
        int checkResult = NetworkUtils.checkIpValid(host);
        if (checkResult == 0) {
            address = String.format("http://%s:%s/update/IMServerCfgWlan.inf", host, "14132");
        } else if (checkResult == 1) {
            address = String.format("http://%s:%s/update/IMServerCfg.inf", host, "14132");
        }
        if (address == null) {
            sendMessage(context.getString(R.string.server_not_found));
        } else {
            ConfigResponseListener listener = new ConfigResponseListener();
            StringRequest request = new StringRequest(address, listener, listener);
            // Caching is turned off so each run reads the file from the server.
            request.setShouldCache(false);
            request.setTag(this);
            VolleyHelper.getRequestQueue().add(request);
        }
    }


    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * 信息获取成功后，填充到配置项中并利用远程服务检测LDAP登录完整性。
     */
    private class ConfigResponseListener implements Response.ErrorListener, Response.Listener<String> {
        /**
         * 信息获取失败。
         * @param error 错误
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            cancelRequests();
            sendMessage(context.getString(R.string.server_not_found));
        }

        /**
         * 信息获取成功。
         * @param response 包含属性名称及其值的一个字符串
         */
        @Override
        public void onResponse(String response) {
            // 取消以本对象为标签的其余请求。
            cancelRequests();

            // The body is parsed as a properties file, and Properties.load on a byte stream reads
            // it as ISO 8859-1.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(response.getBytes());
            Properties properties = new Properties();

            try {
                properties.load(byteArrayInputStream);
                // 读取服务器配置信息。
                String offFileServerIP = properties.getProperty("OffFileServerIP");
                String offFileServerPort = properties.getProperty("OffFileServerPort");
                String ldapAuthEnable = properties.getProperty("LDAPAuthEnable");
                String MD5Enable = properties.getProperty("MD5Enable");
                String zmqAddress = properties.getProperty("connAddr", null);

                if (!TextUtils.isEmpty(zmqAddress)) {
                    // connAddr arrives Base64-encoded and is decoded with default flags before
                    // saving. An absent or empty value is saved as it is.
                    zmqAddress = new String(Base64.decode(zmqAddress, 0));
                }

                // These two flags live only in UserConfig memory. The lines below persist the FTP
                // host, FTP port and connection address to preferences instead.
                UserConfig.setLdapEnable(ldapAuthEnable);
                UserConfig.setMd5Enable(MD5Enable);

                // 把服务器配置信息存到SharedPreferences。
                AppInitializer.getPrefsHelper().savePref("ftp_host", offFileServerIP);
                AppInitializer.getPrefsHelper().savePref("ftp_port", offFileServerPort);
                AppInitializer.getPrefsHelper().savePref("zmq_address", zmqAddress);


                // Only the exact string "1" turns on the remote check. Any other value, including
                // a missing property, counts as success.
                if ("1".equals(ldapAuthEnable)) {
                    LdapUserCheckTask task = new LdapUserCheckTask(username, password, host);
                    task.setActionListener(new SoapAction.ActionListener<ResultModel>() {
                        @Override
                        public void onError(int errorCode) {
                            sendMessage(context.getString(R.string.ldap_failure));
                        }

                        @Override
                        public void onSucceed(ResultModel content) {
                            // The check passes only when the result is "1". An error callback or
                            // any other result sends the LDAP failure text.
                            if (content.getResult().equals("1")) {
                                handler.sendEmptyMessage(11);
                            } else {
                                sendMessage(context.getString(R.string.ldap_failure));
                            }
                        }
                    });
                    ProtocolManager.getProtocolManager().submitAction(task);
                } else {
                    handler.sendEmptyMessage(11);
                }
            } catch (IOException e) {
                // A read failure sends the read-config failure text, and nothing is saved because
                // every save comes after the load.
                sendMessage(context.getString(R.string.read_config_failure));
            }
        }
    }
}
