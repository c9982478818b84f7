/*
 * Gives activities one path for SOAP and Volley requests, with a shared progress dialog and error
 * handling. A subclass's request() builds a SoapAction and passes it to addWSDLRequest, which
 * attaches a callback, submits it through ProtocolManager and shows the dialog when hasDialog() is
 * true. The callback switches to the UI thread and calls endRequest to clear indicators and the
 * dialog. It then passes a flag-1 message to onSuccess or shows it as a toast. Volley requests are
 * tagged with the activity so onDestroy can cancel them.
 */
package com.ralsaria.framework2.core;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.ralsaria.framework2.R;
import com.ralsaria.framework2.model.ResponseStatus;
import com.ralsaria.framework2.net.soap.ProtocolManager;
import com.ralsaria.framework2.net.soap.SoapAction;
import com.ralsaria.framework2.net.volley.VolleyHelper;

public abstract class BaseRequestActivity extends BaseActivity implements RequestView {

    /**
     * Created lazily by show() and reused afterwards, so repeated requests share one dialog.
     */
    protected ProgressDialog progressDialog;

    public BaseRequestActivity(int layoutResID) {
        super(layoutResID);
    }

    @Override
    public void addWSDLRequest(SoapAction<ResponseStatus> soapAction) {

        submitRequest(soapAction, new DefaultActivityRequestCallback());
    }

    @Override
    public void dismiss() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public void initData() {
        request();
    }

    @Override
    protected void onDestroy() {
        // Cancels queued Volley requests whose tag is this activity, the tag enqueueRequest sets,
        // so their listeners do not run after the activity is destroyed.
        VolleyHelper.getRequestQueue().cancelAll(this);
        super.onDestroy();
    }

    /**
     * Empty here; subclasses with refresh or load-more indicators override these two so endRequest
     * can stop them.
     */
    @Override
    public void resetLoadMore() {

    }

    @Override
    public void resetRefreshing() {

    }

    @Override
    public void show() {

        if (progressDialog == null) {

            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the dialog stays until endRequest calls dismiss.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("努力加载中！");
        }
        progressDialog.show();
    }

    protected void enqueueRequest(Request<?> request) {

        // The activity itself is the tag, which is the key cancelAll uses in onDestroy.
        request.setTag(BaseRequestActivity.this);
        VolleyHelper.getRequestQueue().add(request);
    }

    protected void enqueueRequestNoCache(Request<?> request) {

        // Turns off Volley's response cache for this request only, then tags and queues it like
        // the others.
        request.setShouldCache(false);
        enqueueRequest(request);
    }

    protected void submitRequest(SoapAction<ResponseStatus> action, ActivityRequestCallback listener) {

        action.setActionListener(listener);
        ProtocolManager.getProtocolManager().submitAction(action);
        // With hasDialog() false no dialog appears, and dismiss() stays a no-op because
        // progressDialog is still null.
        if (hasDialog()) show();
    }

    // Stops refresh/load-more indicators and the dialog; optionally shows the network error toast
    private void endRequest(boolean showError) {

        resetRefreshing();
        resetLoadMore();
        dismiss();

        if (showError) {
            Toast.makeText(BaseRequestActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both outcomes are posted with runOnUiThread, so the dialog and toasts are handled on the UI
     * thread whatever thread ProtocolManager calls back on.
     */
    protected abstract class ActivityRequestCallback implements SoapAction.ActionListener<ResponseStatus> {

        @Override
        public void onError(int errorCode) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // errorCode is not read; every error gives the same network error toast.
                    endRequest(true);
                }
            });
        }

        @Override
        public void onSucceed(final ResponseStatus status) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endRequest(false);
                    // Flag 1 sends the message to onMessage; any other flag, for example 0, only
                    // shows the message as a toast.
                    if (status.getFlag() == 1) {
                        onMessage(status.getMsg());
                    } else {
                        Toast.makeText(getBaseContext(), status.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        protected abstract void onMessage(String message);
    }

    /**
     * Public so subclasses can pass it to their Volley requests; any Volley failure ends the
     * request with the network error toast.
     */
    public class VolleyErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            endRequest(true);
        }
    }

    /**
     * The callback addWSDLRequest uses: it forwards a flag-1 message to the activity's onSuccess.
     */
    private final class DefaultActivityRequestCallback extends ActivityRequestCallback {

        @Override
        protected void onMessage(String message) {

            onSuccess(message);
        }
    }
}
