/*
 * Runs searches in two parts: a local, case-insensitive match of course ID or name, and a remote
 * recording search sent through the SoapEngine, whose response later hands its items to
 * createSearchItemsList for filtering. Each search phrase is also kept in a per-course
 * recent-searches file named by course GUID, or "All" when no course is given, and capped at ten
 * entries. getRecentlySearched loads that file into mRecentlySearched, and activateSearch's save
 * step updates both the list and the file, so the load must happen first.
 */
package com.zentefen.model;

import com.zentefen.communication.SoapEngine;
import com.zentefen.communication.rest.search.SearchRecordingsRequestAws;
import com.zentefen.communication.rest.search.SearchRecordingsResponseAws;
import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;
import com.zentefen.data.Course;
import com.zentefen.data.SearchResultItem;
import com.zentefen.data.Session;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SearchManager extends TransactionGateway {
    private static final String TAG = "SearchManager";

    private String mSearchPhrase;
    /**
     * Replaced, not cleared, on each createSearchItemsList call, so lists already handed out keep
     * their old contents.
     */
    private ArrayList<SearchResultItem> mResultStemsList = new ArrayList<>();
    private ArrayList<Course> mResultCourses = new ArrayList<>();
    /**
     * Newest first; filled only by getRecentlySearched and then edited in place by saveLaseSearch.
     */
    private List<String> mRecentlySearched;

    private static final int MAX_RECENTLY_NUMBER = 10;

    public SearchManager(SoapEngine soapEngine, ModelHandler modelHandler) {
        super(soapEngine, modelHandler);
    }

    public void activateSearch(String courseGuid, String phrase) {
        this.mSearchPhrase = phrase;

        this.activateSearchCourses(phrase);

        List<String> guids = new ArrayList<>();
        SearchRecordingsRequestAws request;
        // A given course limits the remote search to it; otherwise every course currently known to
        // the session manager is searched.
        if (courseGuid != null) {
            guids.add(courseGuid);
            request = new SearchRecordingsRequestAws(guids, phrase);
        } else {
            List<Course> coursesList = MainManager.getInstance().getSessionManager().getCoursesList();
            for (int i = 0; i < coursesList.size(); i++) {
                guids.add(coursesList.get(i).getGuid());
            }
            request = new SearchRecordingsRequestAws(guids, phrase);
        }

        Response response = new SearchRecordingsResponseAws(this.mModelHandler);
        this.mSoapEngine.sendRequest(request, response);

        this.saveLaseSearch(courseGuid, phrase);
    }

    /**
     * Operates on the list last loaded by getRecentlySearched; the duplicate check ignores case,
     * so re-searching "Math" as "MATH" moves that entry to the front under the new spelling.
     */
    private void saveLaseSearch(String courseGuid, String newSearch) {
        boolean found = false;
        FileOutputStream fileOutputStream = null;
        PrintWriter outputStream = null;

        // check if new search is already saved in recently collection
        int i = 0;

        while (true) {
            if (i >= this.mRecentlySearched.size()) {
                break;
            } else if (this.mRecentlySearched.get(i).toUpperCase().equals(newSearch.toUpperCase())) {
                found = true; // if found then delete it from collection
                break;
            } else {
                ++i;
            }
        }

        if (found) {
            // new search found in recently. delete old copy and paste new string as first.
            this.mRecentlySearched.remove(i);
            this.mRecentlySearched.add(0, newSearch);
        } else {
            // new search not found in recently. paste new search top as first in collection.
            this.mRecentlySearched.add(0, newSearch);
            // Only the insert path can grow the list, so removing index 10 drops just the oldest
            // entry.
            if (this.mRecentlySearched.size() > MAX_RECENTLY_NUMBER) {
                this.mRecentlySearched.remove(MAX_RECENTLY_NUMBER);
            }
        }

        try {
            File file = new File(Globals.getDir(4), courseGuid == null ? "All" : courseGuid);
            // The file is stored oldest first because reading prepends each line; for a list [b,
            // a, c] the rewrite writes c, a, b, which reads back as [b, a, c].
            if (found) {  // if found then write over old file to save order too
                fileOutputStream = new FileOutputStream(file, false);
                outputStream = new PrintWriter(fileOutputStream, true);

                for (i = (this.mRecentlySearched.size() - 1); i >= 0; --i) {
                    outputStream.println(this.mRecentlySearched.get(i));
                }
            } else {  // if not found then add new time to file
                // New phrases are appended without trimming, so the file can exceed ten lines;
                // getRecentlySearched keeps only the last ten when reading.
                fileOutputStream = new FileOutputStream(file, true);
                outputStream = new PrintWriter(fileOutputStream, true);

                outputStream.println(newSearch);
                outputStream.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "save", e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException ioe) {
                Log.v(TAG, found ? "inputStream1" : "inputStream2", ioe);
            }
        }
    }

    public List<SearchResultItem> getResultItems() {
        return this.mResultStemsList;
    }

    public List<Course> getResultCourses() {
        return this.mResultCourses;
    }

    public String getSearchPhrase() {
        return this.mSearchPhrase;
    }

    public void cleanSearchPhrase() {
        this.mSearchPhrase = null;
    }

    public void createSearchItemsList(List<SearchResultItem> items) {
        Log.i(TAG, "createSearchChapterList count " + items.size());

        this.mResultStemsList = new ArrayList<>();

        Iterator<SearchResultItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            final SearchResultItem searchResultItem = iterator.next();
            String srcStreamId = searchResultItem.getSrcStreamID();
            // filter non-recording resources
            if ("COURSE_NOTES".equals(srcStreamId) ||
                    "LINKS".equals(srcStreamId) ||
                    "Link".equals(srcStreamId) ||
                    "ADDITIONAL_LINK".equals(srcStreamId) ||
                    "ADDITIONAL_FILE".equals(srcStreamId) ||
                    "File".equals(srcStreamId)) {
                Log.i(TAG, "skip result " + searchResultItem.getTitle() + ", text " + searchResultItem.getText() + ", src id " + srcStreamId);
            } else {
                Session resultSession = MainManager.getInstance().getSessionManager().getSession(searchResultItem.getSessionGuid());
                // Items whose session the session manager does not know are dropped, so every kept
                // item has a resolvable session.
                if (resultSession == null) {
                    Log.w(TAG, "Cannot find session for courseGuid " + searchResultItem.getCourseGuid() + ", sessionGuid " + searchResultItem.getSessionGuid());
                } else {
                    this.mResultStemsList.add(searchResultItem);
                }
            }
        }
    }

    public void activateSearchCourses(String searchPhrase) {
        this.mResultCourses = new ArrayList<>();

        List<Course> coursesList = MainManager.getInstance().getSessionManager().getCoursesList();

        Iterator<Course> iterator = coursesList.iterator();
        while (iterator.hasNext()) {
            Course next = iterator.next();
            // Both sides are lowercased with Locale.US, making this a case-insensitive substring
            // match on either the course ID or its name.
            if (next.getID().toLowerCase(Locale.US).contains(searchPhrase.toLowerCase(Locale.US)) || next.getName().toLowerCase(Locale.US).contains(searchPhrase.toLowerCase(Locale.US))) {
                this.mResultCourses.add(next);
            }
        }
    }

    public List<String> getRecentlySearched(String courseGuid) {
        String line;
        boolean found = false;
        FileInputStream fileIn = null;
        BufferedReader inputStream = null;

        this.mRecentlySearched = new ArrayList<>();

        try {
            File file = new File(Globals.getDir(4), courseGuid == null ? "All" : courseGuid);
            // A missing file is created empty and the method returns an empty list, so later
            // appends have a file to write to.
            if (!file.exists()) {
                file.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                fileOutputStream.close();
            } else {
                found = true;
                fileIn = new FileInputStream(file);
                inputStream = new BufferedReader(new InputStreamReader(fileIn));

                for (line = inputStream.readLine(); line != null; line = inputStream.readLine()) {
                    this.mRecentlySearched.add(0, line);
                    if (this.mRecentlySearched.size() > MAX_RECENTLY_NUMBER) {
                        this.mRecentlySearched.remove(this.mRecentlySearched.size() - 1);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "init file", e);
        } finally {
            try {
                // Streams are opened only on the read path, which is what found marks here.
                if (found) {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fileIn != null) {
                        fileIn.close();
                    }
                }
            } catch (IOException ioe) {
                Log.v(TAG, "inputStream3", ioe);
            }
        }

        return this.mRecentlySearched;
    }

    public void deleteRecently(String courseGuid) {
        String chapterGu = (courseGuid == null ? "All" : courseGuid);
        File files = new File(Globals.getDir(4), chapterGu);

        // A failed delete is only logged; the list already in memory is left as it was.
        boolean rc = files.delete();
        if (!rc) {
            Log.v(TAG, "delete fail " + files.getName());
        }
    }
}
