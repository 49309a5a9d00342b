/*
 * Builds the request for the mobile configuration endpoint. The envelope text it supplies is
 * empty.
 */
package com.zentefen.communication.rest.mobile_configuration;

import com.zentefen.communication.transactions.Request;

public class MobileConfigurationRequestAws extends Request {

	public MobileConfigurationRequestAws()
	{
		super(mTegWebServiceAesUrl + "api/mobile/config");
		mCommType = 1;
	}


	@Override
	protected String fillSoapEnvelope() {
		return "";
	}

}
