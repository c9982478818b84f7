/*
 * Builds a SOAP request that checks a username and password against the server at masIP, and turns
 * the server's JSON reply into a ResultModel.
 */
package com.meltetra.project.oem.utils.remote;

import com.alibaba.fastjson.JSON;
import com.ralsaria.framework2.net.soap.SoapAction;
import com.ralsaria.framework2.utils.HashUtils;
import com.meltetra.project.oem.model.ResultModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LDAP用户验证
 */

public class LdapUserCheckTask extends SoapAction {

    public LdapUserCheckTask(String username, String password, String masIP) {
        super("checkLdapUser", "faces", "method", "param");

        namespace = String.format("http://%s:%s", masIP, "14132");
        url = String.format("%s/httpface/index?wsdl", namespace);

        // The key sent with the credentials is HashUtils' hash of a fixed prefix followed by the
        // username and then the password.
        String data = "wise" + username + password;
        String key = HashUtils.getInstance().hash(data);

        JSONObject userObj = new JSONObject();
        JSONObject dataObj = new JSONObject();
        try {
            // If a put throws, the catch drops the error and any params not yet added stay missing
            // from the request.
            userObj.put("ticketMode", 1);
            dataObj.put("user", username);
            dataObj.put("pwd", password);
            dataObj.put("key", key);
            addJsonParam("user", userObj);
            addJsonParam("data", dataObj);
        } catch (JSONException ignored) {
        }
    }

    @Override
    protected Object parseResponse(String response) {
        return parseFaceResult(response);
    }

    /**
     * Maps the JSON reply body directly onto ResultModel with fastjson.
     */
    protected ResultModel parseFaceResult(String response) {
        return JSON.parseObject(response, ResultModel.class);
    }
}
