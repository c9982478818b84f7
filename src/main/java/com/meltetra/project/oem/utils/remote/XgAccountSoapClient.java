/*
 * Requests an account string for this device from a SOAP service on the configured host and
 * returns it. The constructor builds the endpoint, the SOAP action and the request envelope once,
 * from UserConfig and the device number. Fetch then sends that envelope and reads the msg property
 * of the reply.
 */
package com.meltetra.project.oem.utils.remote;

import com.meltetra.project.oem.utils.UserConfig;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class XgAccountSoapClient {
    private final String wsdlUrl;
    private final String soapActionUrl;
    private final SoapSerializationEnvelope soapEnvelope;

    public XgAccountSoapClient(String deviceNumber) {
        String namespace = String.format("http://%s:%s", UserConfig.getHost(), "14132");
        String method = "getXgAccount";
        wsdlUrl = String.format("%s/Interface/www/soap/stdserver.php?wsdl", namespace);
        soapActionUrl = String.format("%s/%s", namespace, method);

        // The request carries a single property, deviceInfo, which holds a JSON string with the
        // login name, platform, device number and keycode.
        SoapObject soapObject = new SoapObject(namespace, method);

        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("loginName", UserConfig.getLoginName());
            deviceInfo.put("platform", "1");
            deviceInfo.put("deviceNumber", deviceNumber);
            deviceInfo.put("keycode", "YOUR_KEYCODE");

            // If building the JSON throws, deviceInfo is never added and Fetch sends the envelope
            // without it.
            soapObject.addProperty("deviceInfo", deviceInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Create the "Soap Envelope".
        soapEnvelope = new SoapSerializationEnvelope(110);

        // Set the outgoing soap Object
        soapEnvelope.setOutputSoapObject(soapObject);
    }

    /**
     * 获取信鸽账号
     */
    public String Fetch() {
        // Starts empty and is returned unchanged when the call throws a SOAP fault, an I/O error
        // or a parse error, so callers get an empty string on failure.
        String XingeToken = "";
        HttpTransportSE xgAccountHttpTransport = new HttpTransportSE(wsdlUrl);
        try {
            // Reuses the envelope built in the constructor, so repeated calls send the same
            // request, and the response is read back from that same envelope.
            xgAccountHttpTransport.call(soapActionUrl, soapEnvelope);

            // Now evaluate the response message...
            SoapObject result = (SoapObject) soapEnvelope.getResponse();
            XingeToken = result.getProperty("msg").toString();
        } catch (SoapFault e) {
            e.printStackTrace();
        } catch (IOException e) {   //服务器offline,或者网络不通
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return XingeToken;
    }
}
