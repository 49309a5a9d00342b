/*
 * Parses an instructor-profile reply through SAX-style callbacks. startElement records the
 * instructor id and type and opens a new course for each "course" element, characters fills in
 * names, and endElement appends the finished course to the list. After a successful parse, the
 * course list is written as a JSON array to recorder_courses.dat, the account is seeded or updated
 * with the parsed name and type, and the list is passed to the model handler. A failed parse
 * reports communication error 17 instead and skips all saving. Parse state lives in the fields,
 * and the course list is never cleared.
 */
package com.zentefen.communication.rest.instructor_profile;

import com.zentefen.communication.transactions.Response;
import com.zentefen.data.Account;
import com.zentefen.data.RecorderCourse;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetInstructorProfileResponse extends Response {

    static final String TAG1 = "GetInstructorProfileResponse";

    private String mInstructorID, mInstructorName, mInstructorType;
    private RecorderCourse mCurrentCourse;
    private ArrayList <RecorderCourse> mCoursesList = new ArrayList<>();
    /**
     * Not used in parsing; it is only passed on with the course list in recorderCourseEvent.
     */
    private boolean mIsRecording = true;

    public GetInstructorProfileResponse(ModelHandler modelHandler, boolean isRecording) {
        super(modelHandler);
        mIsRecording = isRecording;
    }

    @Override
    public void startElement(String qName) {
        if ("instructor".equals(qName)) {
            mInstructorID = mResponseHandler.getAtribute("id");
            mInstructorType = mResponseHandler.getAtribute("type");
        }
        // mCurrentCourse is not reset at endElement, so it stays non-null after the first course
        // and changes how later fname text is routed.
        if ("course".equals(qName)) {
            mCurrentCourse = new RecorderCourse();
            mCurrentCourse.setID(mResponseHandler.getAtribute("id"));
            mCurrentCourse.setGuid(mResponseHandler.getAtribute("GUID"));
        }
    }

    @Override
    public void endElement(String qName) {
        if ("course".equals(qName)) {
            mCoursesList.add(mCurrentCourse);
        }
    }

    @Override
    public void characters(String qName, String data) {
        if ("fname".equals(qName)) {
            // Before any course element, fname text is the instructor's name; once a course has
            // started, every later fname is added to the current course's name.
            if (mCurrentCourse == null) {
                mInstructorName = data;
            } else {
                // Appending lets text delivered in several calls for one element join into one
                // name.
                mCurrentCourse.setName(mCurrentCourse.getName() + data);
            }
        }
    }

    @Override
    public void parse(InputStream resp) {

        // saveCorsesList, including the file write and the account update, runs only when saxParse
        // succeeds.
        if (!saxParse(resp)) {
            mModelHandler.communicationErrorEvent(17);
        } else {
            Log.i(TAG1, "ID " + mInstructorID);
            Log.i(TAG1, "Type " + mInstructorType);
            Log.i(TAG1, "Name " + mInstructorName);
            for (int i = 0; i < mCoursesList.size(); i++)
                Log.d(TAG1, "Course name " + mCoursesList.get(i).getName() +
                        ", id " + mCoursesList.get(i).getID() + ", " + mCoursesList.get(i).getGuid());

            saveCorsesList();

        }
    }

    public List<RecorderCourse> getCourseList() {
        return mCoursesList;
    }

    public String getUserName() {
        return mInstructorName;
    }

    public String getUserType() {
        return mInstructorType;
    }

    private void save() {
        // FileOutputStream without append mode replaces the earlier file contents on each save.
        File file = new File(Globals.getDir(0), "/recorder_courses.dat");
        FileOutputStream logFileStream = null;
        try {
            logFileStream = new FileOutputStream(file);
            JSONArray logs = new JSONArray();

            for (int j = 0; j < mCoursesList.size(); j++) {
                JSONObject log = mCoursesList.get(j).toJSON();
                // Courses whose toJSON returns null are left out of the saved array.
                if (log != null)
                    logs.put(log);
            }
            String str = logs.toString();
            logFileStream.write(str.getBytes());

        } catch (Exception e) {
            Log.e(TAG1, "save", e);
        } finally {
            // Closing in finally releases the stream even when the write throws; a close failure
            // is only logged at verbose level.
            if (logFileStream != null) {
                try {
                    logFileStream.close();
                } catch (Exception e) {
                    Log.v(TAG1, "save", e);
                }
            }
        }
    }

    private void saveCorsesList(){
        if (mCoursesList != null) {
            save();

            String accountFriendlyName = MainManager.getInstance().getAccount().getFriendlyName();
            // If the current account has no friendly name, a new Account built from the parsed
            // name and type is sent to the model handler and the GUI is refreshed. Otherwise only
            // a missing user type is filled in and saved with save(false).
            if (accountFriendlyName == null || accountFriendlyName.isEmpty())
            {
                Account account = new Account();
                account.setFriendlyName(mInstructorName);
                account.setUserType(mInstructorType);
                mModelHandler.accountEvent(account);
                mModelHandler.refreshGui();
            } else {
                if (MainManager.getInstance().getAccount().getUserType() == null)
                {
                    MainManager.getInstance().getAccount().setUserType(mInstructorType);
                    MainManager.getInstance().getAccount().save(false);
                }
            }
        }

        // Runs after either account branch and hands the list and recording flag to the model
        // handler.
        mModelHandler.recorderCourseEvent(mCoursesList, mIsRecording);
    }
}
