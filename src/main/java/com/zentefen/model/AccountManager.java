/*
 * Holds the app's Account, built and loaded from the given Context, and sends account requests
 * through the SoapEngine inherited from TransactionGateway. Each request method pairs a Request
 * with a Response built around the ModelHandler, so replies reach the handler rather than being
 * returned. readAccountData only logs unless a friendly or institution name is required, in which
 * case it calls getConfiguration. getConfiguration skips its request with a warning while no web
 * service base URL is set.
 */
package com.zentefen.model;

import android.content.Context;

import com.zentefen.communication.SoapEngine;
import com.zentefen.communication.rest.mobile_configuration.MobileConfigurationRequestAws;
import com.zentefen.communication.rest.mobile_configuration.MobileConfigurationResponseAws;
import com.zentefen.communication.rest.register_device.RegisterDeviceRequestAws;
import com.zentefen.communication.rest.register_device.RegisterDeviceResponseAws;
import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;
import com.zentefen.communication.transactions.connect.ConnectRequest;
import com.zentefen.communication.transactions.connect.ConnectResponse;
import com.zentefen.data.Account;
import com.zentefen.utilities.Log;

public class AccountManager extends TransactionGateway
{
	private Account mAccount;

	public AccountManager(SoapEngine soapEngine, ModelHandler modelHandler, Context context)
	{
		super(soapEngine, modelHandler);

		mAccount = new Account(context);
		// load runs in the constructor, so the account's state is in place before any request
		// method or getAccount is used.
		mAccount.load();
	}
	
	public void requestConnectionCode(String connectionCode)
	{
		Request request = new ConnectRequest(connectionCode);
		Response response = new ConnectResponse(mModelHandler, connectionCode);

		mSoapEngine.sendRequest(request, response);
	}

	public void readAccountData(boolean isRequireFriendlyName, boolean isRequireInstitutionName)
	{
		Log.i("UM", "read account data for " + mAccount.getUserID() +
									 ", name " + mAccount.getFriendlyName() +
									 ", ServiceURL " + mAccount.getServiceURL());
		
		if( isRequireFriendlyName || isRequireInstitutionName )
			getConfiguration();
	}

	public void getConfiguration()
	{
		if( Request.getTagWebServiceBaseUrl() != null )
		{
			Request request = new MobileConfigurationRequestAws();
			Response response = new MobileConfigurationResponseAws(mModelHandler);

			mSoapEngine.sendRequest(request, response);
		}
		else
			Log.w("UM", "cannot request getConfiguration, Request.mTegWebServiceBaseUrl == null");
	}
	
	public void requestRegisterDevice(boolean isLogin, String deviceID, boolean isArchive)
	{
		RegisterDeviceRequestAws request = new RegisterDeviceRequestAws(isArchive);
		request.setParameters(isLogin, deviceID);

		Response response = new RegisterDeviceResponseAws(mModelHandler, isLogin);
		// Unlike the other requests, the archive flag goes both to the request and to sendRequest.
		mSoapEngine.sendRequest(request, response, isArchive);
	}

	public void setAccountData(Account account)
	{
		// clone reports whether any value differed, so an unchanged account is not saved again.
		boolean isChanged = mAccount.clone(account);

		if( isChanged )
			mAccount.save(false);
	}

	public Account getAccount()
	{
		return mAccount;
	}
}
