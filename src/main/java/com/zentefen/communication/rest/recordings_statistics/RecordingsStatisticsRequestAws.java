/*
 * Requests recording statistics, sending a query of "maximumRows=N&requestedLists=4". For example,
 * setParameters(20) gives "maximumRows=20&requestedLists=4", and N is 0 if setParameters is never
 * called.
 */
package com.zentefen.communication.rest.recordings_statistics;

import com.zentefen.communication.transactions.Request;

public class RecordingsStatisticsRequestAws extends Request {
	private int mMaximumRows;

	public RecordingsStatisticsRequestAws()
	{
		super(mTegWebServiceAesUrl + "api/recording/statistics");
		mCommType = 1;
	}


	public void setParameters(int maximumRows){
		mMaximumRows = maximumRows;		
	}
	
	@Override
	protected String fillSoapEnvelope() {
		return "maximumRows=" + mMaximumRows + "&requestedLists=4";
	}

}
