/*
 * Stand-in for SafeWebViewBridge's InjectedChromeClient (cn.pedant.SafeWebViewBridge), a JavaScript bridge
 * that no registry reachable here serves. It lets a page's scripts call the public static methods of one
 * class whose first parameter is a WebView, under the name given: once a page has loaded past 25%, a script
 * defines name.method(...) for each of them, which hands the call to prompt() as JSON. onJsPrompt runs the
 * method with the WebView and the call's arguments (text, numbers, booleans or null) and answers prompt()
 * with its result as text, or with null when the call fails. Nothing else of the app is reachable from the page.
 */
package cn.pedant.SafeWebViewBridge;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class InjectedChromeClient extends WebChromeClient {
    private final String name;
    private final Map<String, Method> methods = new HashMap<String, Method>();
    private final String script;
    private boolean injected;

    public InjectedChromeClient(String injectedName, Class injectedCls) {
        name = injectedName;
        StringBuilder js = new StringBuilder("javascript:(function(){if(window.").append(name).append(")return;var b={};");
        for (Method method : ((Class<?>) injectedCls).getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers()) || types.length == 0 || types[0] != WebView.class) continue;
            // Keyed by name and argument count only, so overloads with equal counts overwrite one
            // another; the library tells them apart by argument types.
            methods.put(method.getName() + "/" + (types.length - 1), method);
            js.append("b.").append(method.getName()).append("=function(){return prompt(JSON.stringify({obj:'").append(name)
                    .append("',func:'").append(method.getName()).append("',args:Array.prototype.slice.call(arguments)}));};");
        }
        script = js.append("window.").append(name).append("=b;})()").toString();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress <= 25) {
            injected = false;
        } else if (!injected) {
            injected = true;
            view.loadUrl(script);
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        JSONObject call;
        try {
            call = new JSONObject(message);
        } catch (JSONException e) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        if (!name.equals(call.optString("obj"))) return super.onJsPrompt(view, url, message, defaultValue, result);
        try {
            JSONArray args = call.optJSONArray("args");
            int count = args == null ? 0 : args.length();
            Method method = methods.get(call.optString("func") + "/" + count);
            if (method == null) throw new NoSuchMethodException(call.optString("func"));
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[count + 1];
            values[0] = view;
            for (int i = 0; i < count; i++) values[i + 1] = convert(args.isNull(i) ? null : args.get(i), types[i + 1]);
            Object answer = method.invoke(null, values);
            result.confirm(answer == null ? "" : String.valueOf(answer));
        } catch (Exception e) {
            result.cancel();
        }
        return true;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
        }
        if (type == String.class && value != null) return String.valueOf(value);
        return value;
    }
}
