/*
 * Runs SOAP calls off the caller's thread. submitAction hands each SoapAction to a cached thread
 * pool and stores the returned Future on the action so it can be cancelled. The task builds a
 * request from the action's namespace and method, adds its parameters and sends it to the action's
 * url, then reports the response text through onFinish, or any exception through onError.
 */
package com.ralsaria.framework2.net.soap;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ProtocolManager {

    private static ProtocolManager instance;
    private ThreadPoolExecutor executor;

    private ProtocolManager() {
        // A cached pool starts a new thread whenever none is idle, so concurrent calls do not wait
        // behind each other.
        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    }

    public static ProtocolManager getProtocolManager() {
        // Created on the first call and reused afterwards.
        if (instance == null) {
            instance = new ProtocolManager();
        }
        return instance;
    }

    /**
     * For a Vector response the first String element is returned, so a Vector holding an Integer
     * and then "ok" yields "ok"; a Vector with no String falls back to the Vector's own toString.
     */
    private String extractResult(Object object) {
        // 返回值为 Vector 时取其中第一个字符串元素
        if (object instanceof Vector) {
            for (Object o : (Vector<?>) object) {
                if (o instanceof String) {
                    return o.toString();
                }
            }
        }
        return object.toString();
    }

    public void submitAction(SoapAction<?> action) {
        Future<?> future = executor.submit(new ActionTask(action));
        // The task may already be running when its Future is attached; a cancel before this line
        // finds no Future and does nothing.
        action.setFuture(future);
    }

    private class ActionTask implements Runnable {

        private SoapAction<?> action;

        public ActionTask(SoapAction<?> action) {
            this.action = action;
        }

        @Override
        public void run() {
            SoapObject request = new SoapObject(action.namespace, action.methodName);
            if (action.hasParams()) {
                action.putParams(request, action.jsonParamName);
            }
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(120);
            envelope.setOutputSoapObject(request);// 对请求信息进行赋值

            // The second argument is the connection timeout, 30000 ms.
            HttpTransportSE httpTransportSE = new HttpTransportSE(action.url, 30000);

            try {
                httpTransportSE.call(action.getSoapAction(), envelope);
                action.onFinish(extractResult(envelope.getResponse()));
            } catch (Exception e) {
                // Transport failures and failures while turning the response into text both end in
                // action.onError.
                e.printStackTrace();
                action.onError();
            }
        }

    }

}
