/*
 * Describes one SOAP call and turns its reply into a typed result. The constructor stores the
 * action name as a plain parameter, and callers may add JSON parameters. putParams merges the JSON
 * text into the plain parameters and copies them onto the request. onFinish parses the reply with
 * the subclass's parseResponse and passes the result, or an error code, to the listener.
 */
package com.ralsaria.framework2.net.soap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public abstract class SoapAction<T> {

    /**
     * Neither constructor sets namespace or url; the request task reads them to build the request
     * and to choose where it is sent.
     */
    public String namespace;
    public String methodName;
    public String url;

    public String jsonParamName;

    private String action;
    private ActionListener<T> listener;
    private Future<?> future;
    private Map<String, Object> params;
    private JSONObject jsonParams;

    /**
     * With the defaults, the request method is "doAct", the action name is sent under "operate"
     * and the JSON text under "args".
     */
    public SoapAction(String action) {
        this(action, "doAct", "operate", "args");
    }

    public SoapAction(String action, String methodName, String paramName, String jsonParamName) {
        this.action = action;
        this.methodName = methodName;
        this.jsonParamName = jsonParamName;
        this.putParam(paramName, action);
    }

    protected abstract T parseResponse(String result);

    /**
     * The map is created on first use, and a repeated key replaces the earlier value.
     */
    protected void putParam(String key, Object val) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put(key, val);
    }

    public void addJsonParam(String key, Object val) {
        if (null == jsonParams) {
            jsonParams = new JSONObject();
        }
        try {
            // A null value removes the key, so it is left out of the JSON text.
            if (val != null) {
                jsonParams.put(key, val);
            } else {
                jsonParams.remove(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消请求
     *
     * @param mayInterruptIfRunning 是否中断正在执行的请求
     */
    public void cancel(boolean mayInterruptIfRunning) {
        // Does nothing until setFuture has run, and nothing if the call was already cancelled.
        if (future != null && !future.isCancelled()) {
            future.cancel(mayInterruptIfRunning);
        }
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * With namespace "ns" and action "login", this returns "ns/login".
     */
    public String getSoapAction() {
        return String.format("%s/%s", namespace, action);
    }

    /**
     * 是否有参数
     */
    public boolean hasParams() {
        return jsonParams != null || (params != null && !params.isEmpty());
    }

    /**
     * 加载失败，通知监听器
     */
    public void onError() {
        // The error number passed on is always 1, whether the transport failed or the parsing did.
        if (listener != null) {
            listener.onError(1);
        }
    }

    /**
     * 解析响应并通知监听器，解析出错时转到 onError
     *
     * @param result 返回信息
     */
    public void onFinish(String result) {
        try {
            // Without a listener the reply is not parsed at all; an exception from parseResponse
            // or from the listener's onSucceed leads to onError.
            if (listener != null) {
                listener.onSucceed(parseResponse(result));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onError();
        }
    }

    public void putParams(SoapObject request, String jsonParamName) {
        // The JSON text is merged into params before the loop, so it is sent as one more property;
        // later calls overwrite that same entry.
        if (jsonParams != null) {
            putParam(jsonParamName, jsonParams.toString());
        }
        if (params != null && !params.isEmpty()) {
            for (String k : params.keySet()) {
                request.addProperty(k, params.get(k));
            }
        }
    }

    public void setActionListener(ActionListener<T> listener) {
        this.listener = listener;
    }

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    public interface ActionListener<T> {

        public void onError(int errorNo);

        public void onSucceed(T result);
    }

}
