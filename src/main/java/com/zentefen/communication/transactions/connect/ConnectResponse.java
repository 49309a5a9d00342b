/*
 * Collects the ServiceURL and UserID text from a resolver reply and turns it into the current
 * account. After a successful SAX parse an empty user ID reports a failed connect; otherwise the
 * auth token is split off the service URL, an Account is reused or built, filled with URL, token,
 * user ID and connection code, handed to the ModelHandler, and a successful connect is reported. A
 * failed parse has already been reported by saxParse, so no connect event is sent then.
 */
package com.zentefen.communication.transactions.connect;

import android.content.res.Configuration;

import com.zentefen.communication.SoapConnection;
import com.zentefen.communication.transactions.Response;
import com.zentefen.data.Account;
import com.zentefen.gui.SettingsFragment;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.InputStream;

public class ConnectResponse extends Response {
    private String mUserID = "";
    private String mServiceURL = "";
    private String mAuthToken = "";
    private String mConnectionCode;
    
    public ConnectResponse(ModelHandler responseHandler, String connectionCode) {
        super(responseHandler);
        mConnectionCode = connectionCode;
    }
   
    @Override
    public void characters(String localName, String characters) {
        if ("ServiceURL".equals(localName)) {
            // SAX may deliver one text node in several pieces, so the pieces are appended rather
            // than assigned.
            mServiceURL += characters;
        }
        else if ("UserID".equals(localName)) {
            mUserID += characters;
        }
    }
    
    @Override
    public void parse(InputStream response) { 
    	if (saxParse(response)) {
        	if (mUserID.length() == 0) {
        		Log.i("CR", "Cannot connect to user with connectionCode " + mConnectionCode);
        		mModelHandler.connectEvent(false);
        		Globals.onFlurryEvent("Login failed", "", "");
        	}
        	else {
        		updateServerURL3();
        		Account newAccount;
        		
        		// Outside isPaamMode each login gets a fresh Account; inside it the old account is
        		// kept only when both service URL and user ID match, otherwise a new one is built
        		// from its getPaam() value and SettingsFragment.logOut is called.
        		if (MainManager.getInstance().getAccount().isPaamMode() == false) {
        			newAccount = new Account();
        		}
        		else {
        			Account oldAccount = MainManager.getInstance().getAccount();
        			if (oldAccount.getServiceURL() != null && oldAccount.getServiceURL().equals(mServiceURL) && oldAccount.getUserID().equals(mUserID)) {
        				newAccount = oldAccount;
        			}
        			else {
        				newAccount = new Account(oldAccount.getPaam());
        				SettingsFragment.logOut();
        			}
        		}

        		Log.d("CR", "set URL " + mServiceURL);
        		newAccount.setServiceURL(mServiceURL);
        		// The token stays empty when the URL had no '?', and then the account's token is
        		// not overwritten.
        		if (mAuthToken.isEmpty() == false) {
        			newAccount.setAuthToken(mAuthToken); 
        		}
        		newAccount.setUserID(mUserID);
                newAccount.setConnectionCode(mConnectionCode);
        		
        		MainManager.getInstance().getRecorderRecordsManager().putServiceURL(mServiceURL);
        		
        		Log.i("CR", "save " + newAccount.getUserID() + ", with URL " + newAccount.getServiceURL());
        		mModelHandler.accountEvent(newAccount);
        		
        		int size = MainManager.getInstance().getContext().getResources().getConfiguration().screenLayout &
        				Configuration.SCREENLAYOUT_SIZE_MASK;
        		Globals.onFlurryEvent("Login", "Screen " + size, newAccount.getServiceURL());
        		
        		mModelHandler.connectEvent(true);
            }
    	}
    }
    
    // splits the auth token off the service URL and forces https
    private void updateServerURL3() {
         int endURL = mServiceURL.indexOf('?');
         endURL++;
         
         if (endURL != 0) {
             int startAuthToken = mServiceURL.indexOf('=');
             startAuthToken++;
             mAuthToken = mServiceURL.substring(startAuthToken);

             String key = SoapConnection.getsCookie();
             if (key != null && mAuthToken.isEmpty() == false) {
                 // A stored cookie, when present, is appended to a non-empty token after "; ".
                 mAuthToken += "; " + key;
             }

             mServiceURL = mServiceURL.substring(0, endURL - 1);
             if (mServiceURL.startsWith("http:")) {
                 mServiceURL = mServiceURL.replaceFirst("http", "https");
             }

         }
    }
}
