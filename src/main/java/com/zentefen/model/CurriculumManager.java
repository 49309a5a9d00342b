/*
 * Fetches recordings statistics and keeps them as an array of three Curriculum lists. send issues
 * the request; the model handler's curriculumsEvent stores the result through setCurriculums.
 * getCurriculums hands out either the stored array or, when any entry's session is unknown to the
 * session manager, a filtered copy built by getCurriculumsCopy.
 */
package com.zentefen.model;

import com.zentefen.communication.SoapEngine;
import com.zentefen.communication.rest.recordings_statistics.RecordingsStatisticsRequestAws;
import com.zentefen.communication.rest.recordings_statistics.RecordingsStatisticsResponseAws;
import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;
import com.zentefen.data.Curriculum;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

public class CurriculumManager extends TransactionGateway {

	public static final int TABLET_ROWS = 20;
	public static final int PHONE_ROWS = 20;
	private static final String TAG = "CurriculumManager";
	
	private Curriculum[] mCurriculums;

	public CurriculumManager(SoapEngine soapEngine, ModelHandler modelHandler) {
		super(soapEngine, modelHandler);
		// Three null slots, so getCurriculums returns the array unchanged until data arrives.
		mCurriculums = new Curriculum[3];
	}
	
	/** send CurriculumRequest*/
	public void send(){
		// Both constants are 20, so phones and tablets request the same row count.
		int rows = Globals.isTablet() ? TABLET_ROWS : PHONE_ROWS;
		Request curriculumRequest = new RecordingsStatisticsRequestAws();
		((RecordingsStatisticsRequestAws)curriculumRequest).setParameters(rows);
		Response response = new RecordingsStatisticsResponseAws(mModelHandler);
		// The response is marked so this request does not send an error message.
		response.setToNotSendErrorMessage();
		mSoapEngine.sendRequest(curriculumRequest, response);
	}
	
	/**
	 * Logs sizes at indexes 0 to 2 whenever slot 0 is set, so a non-null first slot requires at
	 * least three entries.
	 */
	public void setCurriculums(Curriculum[] curriculums) {
		mCurriculums = curriculums;
		if(mCurriculums[0] != null){
			Log.d(TAG, "setCurriculums with sizes " + mCurriculums[0].size() + " " + mCurriculums[1].size() + " " + mCurriculums[2].size());
		}
	}
	
	/**
	 * With checking on, the first entry whose session is null or unknown to the session manager
	 * makes the method return a filtered copy. For example, if curriculum 1, entry 4 has a guid
	 * the session manager lacks, the copy omits that entry. An exception on one entry is logged
	 * and the scan continues.
	 */
	public Curriculum[] getCurriculums(boolean toCheckSessions) {
		if( toCheckSessions == false || mCurriculums == null || mCurriculums[0] == null ){
			return mCurriculums;
		}else{
			// check if all the curriculum sessions are known to the sessionManager
			for(int i = 0; i < mCurriculums.length; i++){
				for(int j = 0; j < mCurriculums[i].size(); j++){
					try{
						if( mCurriculums[i].getSession(j) == null || MainManager.getInstance().getSessionManager().getSession(mCurriculums[i].getSession(j).getGuid()) == null ){
							return getCurriculumsCopy();
						}
					}catch(Exception e){
						Log.e(TAG, "getCurriculums " + i, e);
					}
				}
			}
			return mCurriculums;
		}
	}

	/**
	 * Keeps only entries whose session is non-null and known. It adds course guid, session guid
	 * and session together so the three lists stay aligned by index. Dropped entries that have a
	 * session are logged.
	 */
	public Curriculum[] getCurriculumsCopy() {
		Curriculum[] curriculums = new Curriculum[3];

		for(int i = 0; i < mCurriculums.length; i++){
			curriculums[i] = new Curriculum();
			for(int j = 0; j < mCurriculums[i].size(); j++){
				if( mCurriculums[i].getSession(j) != null && MainManager.getInstance().getSessionManager().getSession(mCurriculums[i].getSession(j).getGuid()) != null ){
					curriculums[i].addCourseGuid(mCurriculums[i].getCourseGuid(j));
					curriculums[i].addSessionGuid(mCurriculums[i].getSessionGuid(j), false);
					curriculums[i].addSession(mCurriculums[i].getSession(j));
				}else{
					if( mCurriculums[i].getSession(j) != null ){
						Log.w(TAG, "can't find session " + mCurriculums[i].getSession(j).getTitle() + ", " + mCurriculums[i].getSession(j).getGuid());
					}
				}
			}
		}
		return curriculums;
	}
}
