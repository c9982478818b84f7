/*
 * Activity that shows a web page in a WebView with a number progress bar, loading the URL a
 * subclass returns from getUrl. initView sets up the view, a chrome client that adds the script
 * bridge and drives the progress bar, and a client that keeps same-host links inside the view and
 * opens others with an intent. initData then loads the URL. The back key walks back through the
 * page history before closing the screen.
 */
package com.ralsaria.framework2.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.pedant.SafeWebViewBridge.InjectedChromeClient;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.ralsaria.framework2.R;
import com.ralsaria.framework2.utils.WebViewUtils;

public abstract class BaseWebActivity extends BaseActivity {

    protected WebView webView;
    private NumberProgressBar progressBar;

    public BaseWebActivity() {
        this(R.layout.view_web);
    }

    public BaseWebActivity(int layoutId) {
        super(layoutId);
    }

    protected abstract String getUrl();

    @Override
    public void initData() {

        // webView is set in initView, so this needs initView to have run first.
        webView.loadUrl(getUrl());
    }

    @Override
    public void initView() {

        webView = (WebView) findViewById(R.id.wv_web);
        progressBar = (NumberProgressBar) findViewById(R.id.pb_web);
        // Exposes WebViewUtils to page scripts under the name "HostApp"
        webView.setWebChromeClient(new BridgeChromeClient("HostApp", WebViewUtils.class));
        webView.setWebViewClient(new UrlWebViewClient());
        WebSettings webSettings = webView.getSettings();
        // Wide viewport with overview mode makes pages laid out for a wider screen fit the screen
        // width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Page scripts need JavaScript enabled to call the bridge.
        webSettings.setJavaScriptEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the page has history, back goes to the previous page and the key is consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private class UrlWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only pages of the host this screen opened load here, where scripts reach the bridge;
            // a link elsewhere opens in the browser.
            String host = Uri.parse(url).getHost();
            // Host names are compared without regard to case; a URL with no host, such as a mailto
            // link, goes to the intent branch.
            if (host != null && host.equalsIgnoreCase(Uri.parse(getUrl()).getHost())) {
                view.loadUrl(url);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // no app on the device opens this link
                }
            }
            // Returns true on both branches because this method has already loaded the page or
            // started the intent itself.
            return true;
        }
    }

    private class BridgeChromeClient extends InjectedChromeClient {

        public BridgeChromeClient(String named, Class clazz) {
            super(named, clazz);
        }

        /**
         * Alert and confirm dialogs are passed to InjectedChromeClient unchanged.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // WebView reports progress from 0 to 100, which the bar shows directly.
            progressBar.setProgress(newProgress);
        }
    }
}
