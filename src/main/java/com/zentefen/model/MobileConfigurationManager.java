/*
 * Requests the mobile configuration from the server and keeps the configuration values as plain
 * fields with getters and setters. getMobileConfig only sends the request, handing the response
 * object the model handler. The fields mirror the parameters of
 * ModelHandler.mobileConfigurationEvent, so values appear here only once something calls the
 * setters.
 */
package com.zentefen.model;

import com.zentefen.communication.SoapEngine;
import com.zentefen.communication.rest.mobile_configuration.MobileConfigurationRequestAws;
import com.zentefen.communication.rest.mobile_configuration.MobileConfigurationResponseAws;
import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;

public class MobileConfigurationManager extends TransactionGateway {
	
	private String mCopyrightYear;
	private String mAccessOptions = "";
	private boolean mIsInstructor;
	private String mUserMessage="";
	private String mHelpDeskEmail="";
	private String mCaliperUrl="";
	private String mCustomerName="";
	private String mUserFriendlyName = "";
	
	
	public MobileConfigurationManager(SoapEngine soapEngine, ModelHandler modelHandler) {
		super(soapEngine, modelHandler);
	}

	/**
	 * Returns at once with no result; the response object is bound to mModelHandler.
	 */
	public void getMobileConfig() {
		Request request = new MobileConfigurationRequestAws();
		Response response = new MobileConfigurationResponseAws(mModelHandler);
		mSoapEngine.sendRequest(request, response);
	}
	
public void setCopyrightYear(String copyrightYear) {
	mCopyrightYear = copyrightYear;
}
public String getCopyrightYear(){
	return mCopyrightYear;	
}

public String getAccessOptions() {
	return mAccessOptions;
}

public void setAccessOptions(String accessOptions) {
	mAccessOptions = accessOptions;
}

public String getUserMessage(){
	return mUserMessage;
}
public void setUserMessage(String userMessage){
	mUserMessage=userMessage;
}

public String getHelpDeskEmail(){
	return mHelpDeskEmail;
}

public void setHelpDeskEmail(String helpDeskEmail){
	mHelpDeskEmail = helpDeskEmail;
}
public String getCaliperUrl() {
	return mCaliperUrl;
}

public void setCaliperUrl(String caliperUrl) {
	mCaliperUrl = caliperUrl;
}

public String getCustomerName() {
	return mCustomerName;
}

public void setCustomerName(String customerName) {
	mCustomerName = customerName;
}

public String getUserFriendlyName() {
	return mUserFriendlyName;
}

public void setUserFriendlyName(String userFriendlyName) {
	mUserFriendlyName = userFriendlyName;
}

public boolean IsInstructor() {
	return mIsInstructor;
}

public void setIsInstructor(boolean isInstructor) {
	mIsInstructor = isInstructor;
}



}
