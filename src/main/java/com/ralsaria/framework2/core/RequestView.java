/*
 * Lists the request lifecycle a screen implements: sending a SOAP action, showing and dismissing
 * progress, resetting indicators and receiving success messages.
 */
package com.ralsaria.framework2.core;

import com.ralsaria.framework2.model.ResponseStatus;
import com.ralsaria.framework2.net.soap.SoapAction;

public interface RequestView {

    void addWSDLRequest(SoapAction<ResponseStatus> soapAction);
    void dismiss();
    boolean hasDialog();
    void onSuccess(String message);
    void request();
    void resetLoadMore();
    void resetRefreshing();
    void show();
}
