/*
 * Turns the search reply into SearchResultItem objects, hands the list to the search manager and
 * then refreshes the search view. The reply is an object holding searchDuration and a results
 * array. readJson walks that object and passes each array element to readSearchResultItem. parse
 * runs the inherited jsonParse and acts only when it reports success.
 */
package com.zentefen.communication.rest.search;

import android.util.JsonReader;

import com.zentefen.communication.transactions.Response;
import com.zentefen.data.SearchResultItem;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Searches response
 */
public class SearchRecordingsResponseAws extends Response {

	private int mSearchDuration;
	/**
	 * Starts empty, so a reply without a results key still passes an empty list on.
	 */
	private ArrayList<SearchResultItem> mSearchResultItemsList = new ArrayList<SearchResultItem>();

	/**
	 * Constructs SearchRecordingsResponse
	 */
	public SearchRecordingsResponseAws(ModelHandler modelHandler) {
		super(modelHandler);
	}

	@Override
	public void readJson(JsonReader reader) throws IOException {

		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();

			if ("searchDuration".equals(name)) {
				mSearchDuration = reader.nextInt();

			} else if ("results".equals(name)) {
				mSearchResultItemsList = readSearchResultItemsList(reader);

			} else {
				// Unknown keys are skipped, so extra server fields do not break parsing.
				reader.skipValue();
			}
		}
		reader.endObject();

	}

	private ArrayList<SearchResultItem> readSearchResultItemsList(JsonReader reader) throws IOException {

		ArrayList<SearchResultItem> searchResultItemsList = new ArrayList<SearchResultItem>();

		reader.beginArray();
		while (reader.hasNext()) {
			searchResultItemsList.add(readSearchResultItem(reader));
		}
		reader.endArray();

		return searchResultItemsList;
	}

	private SearchResultItem readSearchResultItem(JsonReader reader) throws IOException {

		SearchResultItem searchResultItem = new SearchResultItem();

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();

			// Maps wire names onto the item: recordingId becomes the session GUID, resultSource
			// the source stream ID and resultText the title.
			if ("recordingId".equals(name)) {
				searchResultItem.setSessionGuid(reader.nextString());

			} else if ("courseId".equals(name)) {
				searchResultItem.setCourseGuid(reader.nextString());

			} else if ("resultSource".equals(name)) {
				searchResultItem.setSrcStreamID(reader.nextString());

			} else if ("resultText".equals(name)) {
				searchResultItem.setTitle(reader.nextString());

			} else if ("recordingTime".equals(name)) {
				// recordingTime must be a JSON integer; for a value such as 12.5, nextInt throws.
				searchResultItem.setSessionTime(reader.nextInt());

			} else
				reader.skipValue();
		}
		reader.endObject();

		return searchResultItem;
	}

	@Override
	public void parse(InputStream resp) {
		// If parsing fails, nothing reaches the search manager or the GUI.
		if (jsonParse(resp)) {
			Log.i("SRR", "searchDuration " + mSearchDuration);
			MainManager.getInstance().getSearchManager().createSearchItemsList(mSearchResultItemsList);
			mModelHandler.refreshGui(ModelHandler.Refresh.SEARCH, "");
		}
	}

}
