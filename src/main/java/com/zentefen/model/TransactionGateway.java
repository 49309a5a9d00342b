/*
 * Base for model managers, holding the SoapEngine used to send requests and the ModelHandler given
 * to their responses.
 */
package com.zentefen.model;

import com.zentefen.communication.SoapEngine;

public abstract class TransactionGateway
{
	protected ModelHandler mModelHandler;
	protected SoapEngine mSoapEngine;

    public TransactionGateway(SoapEngine soapEngine, ModelHandler modelHandler)
	{
		this.mSoapEngine = soapEngine;
		this.mModelHandler = modelHandler;
	}
}
