package com.meltetra.project.oem.utils;

import com.alibaba.fastjson.JSON;
import com.ralsaria.framework2.model.ResponseStatus;
import com.ralsaria.framework2.net.soap.SoapAction;

/**
 * A call to the company server's standard SOAP service (doAct with operate and args); the reply
 * is a ResponseStatus in JSON.
 */
public class StdServerRequest extends SoapAction<ResponseStatus> {

	public StdServerRequest(ServiceMethod method) {
		// The method's string form names the SOAP operation.
		super(method.toString());
		// The namespace is the bare server address, without the service path.
		this.namespace = ServerUrlBuilder.getURLBy14132();
		this.url = ServerUrlBuilder.getURLBy14132() + "/Interface/www/soap/stdserver.php?wsdl";
	}

	@Override
	protected ResponseStatus parseResponse(String result) {
		return JSON.parseObject(result, ResponseStatus.class);
	}
}
