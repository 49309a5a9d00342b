/*
 * Builds the JSON body of a recording search. The course GUIDs given to the constructor become the
 * courseIds array, and the phrase is sent beside them as searchPhrase. The list is read only when
 * the body is built, so any change made to it after construction is sent.
 */
package com.zentefen.communication.rest.search;

import com.zentefen.communication.transactions.Request;
import com.zentefen.utilities.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search course sessions request
 */
public class SearchRecordingsRequestAws extends Request {

	private List<String> mCourseGUIDs;
	private String mSearchPhrase;

	/**
	 * Constructs SearchRecordingsRequest
	 */
	public SearchRecordingsRequestAws(List<String> courseGUIDs, String searchPhrase) {
		super(mTegWebServiceAesUrl + "api/mobile/search");
		mCommType = 2;

		mCourseGUIDs = courseGUIDs;
		mSearchPhrase = searchPhrase;
	}

	@Override
	protected String fillSoapEnvelope() {
		return "";
	}

	@Override
	public String getPostMessage() {
		JSONObject json = new JSONObject();
		try {

			JSONArray jsonArray = new JSONArray();

			for (int i = 0; i < mCourseGUIDs.size(); i++) {
				jsonArray.put(mCourseGUIDs.get(i));
			}

			json.put("courseIds", jsonArray);
			json.put("searchPhrase", mSearchPhrase);

		} catch (JSONException e) {
			Log.e("SRR", "getPostMessage", e);
			// On failure an empty body is returned rather than a partly filled object.
			return "";
		}

		return json.toString();
	}



}
