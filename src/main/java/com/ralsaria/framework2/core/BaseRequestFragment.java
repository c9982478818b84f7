/*
 * Fragment counterpart of the request activity. It calls request() once the activity is created,
 * submits SOAP actions through ProtocolManager with a callback, and shows a shared progress dialog
 * when hasDialog() is true. Callbacks move to the activity's UI thread and drop out when the
 * fragment is no longer attached. They then end the request and either pass a flag-1 message to
 * onSuccess or show it as a toast. Volley requests tagged with the fragment are cancelled in
 * onPause.
 */
package com.ralsaria.framework2.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.ralsaria.framework2.R;
import com.ralsaria.framework2.model.ResponseStatus;
import com.ralsaria.framework2.net.soap.ProtocolManager;
import com.ralsaria.framework2.net.soap.SoapAction;
import com.ralsaria.framework2.net.volley.VolleyHelper;

public abstract class BaseRequestFragment extends BaseFragment implements RequestView {

    /**
     * Built on the first show() and reused afterwards.
     */
    private ProgressDialog progressDialog;

    public BaseRequestFragment(int layoutId) {
        super(layoutId);
    }

    @Override
    public void addWSDLRequest(SoapAction<ResponseStatus> soapAction) {

        submitRequest(soapAction, new DefaultFragmentRequestCallback());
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so views found in initViews, such as a list or swipe layout,
        // exist when the first request ends.
        request();
    }

    @Override
    public void onPause() {
        // Cancelling here rather than on destroy means leaving the screen drops requests tagged
        // with this fragment before their responses arrive.
        VolleyHelper.getRequestQueue().cancelAll(this);
        super.onPause();
    }

    @Override
    public void resetLoadMore() {

    }

    @Override
    public void resetRefreshing() {

    }

    @Override
    public void show() {

        if (progressDialog == null) {
            // Uses getActivity() as the dialog's context, so show() must only run while the
            // fragment is attached.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("努力加载中！");
        }
        progressDialog.show();
    }

    protected void submitRequest(SoapAction<ResponseStatus> action, FragmentRequestCallback listener) {

        action.setActionListener(listener);
        ProtocolManager.getProtocolManager().submitAction(action);
        // Subclasses that return false from hasDialog rely on their own refresh indicator instead.
        if (hasDialog()) show();
    }

    // Stops refresh/load-more indicators and the dialog; optionally shows the network error toast
    private void endRequest(boolean showError) {

        resetRefreshing();
        resetLoadMore();
        dismiss();

        if (showError) {
            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Base for SOAP callbacks; each outcome is posted to the UI thread of the activity the
     * fragment is attached to.
     */
    protected abstract class FragmentRequestCallback implements SoapAction.ActionListener<ResponseStatus> {

        @Override
        public void onError(final int errorCode) {

            // A fragment that has left its activity (the user went elsewhere) shows nothing.
            Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the fragment can detach after the task is posted and
                    // before it runs, and endRequest needs the activity for its toast.
                    if (getActivity() == null) return;
                    endRequest(true);
                }
            });
        }

        @Override
        public void onSucceed(final ResponseStatus status) {

            Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    endRequest(false);
                    // Flag 1 sends the message to onMessage; any other flag only shows the
                    // server's text as a toast.
                    if (status.getFlag() == 1) {
                        onMessage(status.getMsg());
                    } else {
                        Toast.makeText(getActivity(), status.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        protected abstract void onMessage(String message);
    }

    /**
     * The callback addWSDLRequest uses: it forwards a flag-1 message to the fragment's onSuccess.
     */
    private final class DefaultFragmentRequestCallback extends FragmentRequestCallback {

        @Override
        protected void onMessage(String message) {

            onSuccess(message);
        }
    }
}
