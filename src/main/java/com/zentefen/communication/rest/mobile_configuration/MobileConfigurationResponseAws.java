/*
 * Reads the mobile configuration answer, a single JSON object, into string and flag fields, and
 * copies several of them into an Account as it goes. parse drives the flow: once the base
 * jsonParse check passes, readJson fills the fields, then the model handler gets the account, a
 * GUI refresh, and finally every configuration value. Fields the answer leaves out keep their
 * defaults, which are empty strings and false.
 */
package com.zentefen.communication.rest.mobile_configuration;

import android.util.JsonReader;

import com.zentefen.communication.transactions.Response;
import com.zentefen.data.Account;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MobileConfigurationResponseAws extends Response {

	static final String TAG = "MobileConfigurationResponseAws";
	
	private String mAccessOptions = "";
	private String mCaliperUrl = "";
	private String mCustomerName = "";
	private String mHelpDeskEmail = "";
	private boolean mIsInstructor;
	private String mUserFriendlyName = "";
	private String mUserMessage = "";
	private String mCopyrightYear = "";

	private Account mAccount = new Account();

	public String getCopyrightYear() { return mCopyrightYear; 	}
	public String getAccessOptions() {		return mAccessOptions;	}
	public String getUserMessage() { return mUserMessage;	    }
	public String getHelpDeskEmail() { return mHelpDeskEmail;    }
	public String getCaliperUrl() { return mCaliperUrl; }
	public String getCustomerName() {	return mCustomerName;	}
	public String getUserFriendlyName() {	return mUserFriendlyName;	}
	public boolean IsInstructor() {	return mIsInstructor;	}


	public MobileConfigurationResponseAws(ModelHandler modelHandler) {
		super(modelHandler);
	}

	@Override
	public void readJson(JsonReader jsonReader) throws IOException
	{
		// Keys may come in any order. A later duplicate key overwrites the earlier value.
		jsonReader.beginObject();
		while (jsonReader.hasNext())
		{
			String name = jsonReader.nextName();
			if ("CustomerName".equals(name))
			{
				mCustomerName = jsonReader.nextString();
				mAccount.setInstitution(mCustomerName);
			}
			else if ("UserFriendlyName".equals(name))
			{
				mUserFriendlyName = jsonReader.nextString();
				mAccount.setFriendlyName(mUserFriendlyName);
			}
			else if ("IsInstructor".equals(name))
			{
				mIsInstructor = jsonReader.nextBoolean();
				mAccount.setInstructor(mIsInstructor);
			}
			else if ("UserMessage".equals(name))
			{
				mUserMessage = jsonReader.nextString();
			}
			else if ("AccessOptions".equals(name))
			{
				mAccessOptions = jsonReader.nextString();
			}
			else if ("HelpDeskEmail".equals(name))
			{
				mHelpDeskEmail = jsonReader.nextString();
				mAccount.setHelpDeskEmail(mHelpDeskEmail);
			}
			else if ("CopyrightYear".equals(name))
			{
				mCopyrightYear = jsonReader.nextString();
				mAccount.setCopyrightYear(mCopyrightYear);
			}
			else if ("CaliperUrl".equals(name))
			{
				mCaliperUrl = jsonReader.nextString();
			}
			else
			{
				// Unknown keys are skipped so the reader stays positioned at the next name.
				// Without this, nextName would fail on an unread value.
				jsonReader.skipValue();
			}

		}
	
		jsonReader.endObject();
		
	}

	
	@Override
	public void parse(InputStream is)
	{
		if (jsonParse(is))
		{
			try
			{
				// The reader is stored in the base class's mJsonReader field before reading
				// starts.
				mJsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));
				readJson(mJsonReader);
			}
			catch (Exception e)
			{
				// A read failure is only logged. The events below still fire with whatever fields
				// were read before the error, plus defaults for the rest.
				Log.e(TAG, e.getMessage());
			}
			
			Log.i("MCR", "Save the institution name: " + mAccount.getInstitution() +
					", mAccessOptions " + mAccessOptions + ", " + mUserMessage);
			// The account is handed over and the GUI refreshed before the full configuration event
			// is sent.
			mModelHandler.accountEvent(mAccount);
			mModelHandler.refreshGui();
						
			mModelHandler.mobileConfigurationEvent(mCustomerName, mUserFriendlyName, mIsInstructor, mUserMessage, 
					mAccessOptions, mHelpDeskEmail, mCopyrightYear, mCaliperUrl);
		}
	}

}
