/*
 * Reads three recording lists from a JSON object: viewed, new and popular. Each list is an array
 * of objects carrying a course GUID and a recording GUID, and each becomes a Curriculum in a fixed
 * slot. After a successful parse, all three go to the model handler. When the popular list is
 * non-empty, all three are also written as a JSON array to a temporary file, which then replaces
 * curriculums.dat.
 */
package com.zentefen.communication.rest.recordings_statistics;

import android.util.JsonReader;

import com.zentefen.communication.transactions.Response;
import com.zentefen.data.Curriculum;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordingsStatisticsResponseAws extends Response {
	/**
	 * Slot 0 holds viewed, slot 1 new and slot 2 popular. save writes the slots in this order.
	 */
	private Curriculum[] mCurriculums = new Curriculum[3];
	private static final String TAG1 = "RSR";
	
	public RecordingsStatisticsResponseAws(ModelHandler modelHandler) {
		super(modelHandler);
	}

	@Override
	public void readJson(JsonReader jsonReader) throws IOException
	{
		jsonReader.beginObject();
		while (jsonReader.hasNext())
		{
			String name = jsonReader.nextName();
			
			if ("ViewedRecordings".equals(name))
			{
				mCurriculums[0] = readCurriculum(jsonReader);
			}
			else if ("NewRecordings".equals(name))
			{
				mCurriculums[1] = readCurriculum(jsonReader);
			}
			else if ("PopularRecordings".equals(name))
			{
				mCurriculums[2] = readCurriculum(jsonReader);
			}
			else
			{
				jsonReader.skipValue();
			}

		}
	
		jsonReader.endObject();
		// A list the answer leaves out is taken as empty, so each slot is set when saved or shown.
		for (int i = 0; i < mCurriculums.length; i++)
		{
			if (mCurriculums[i] == null)
			{
				mCurriculums[i] = new Curriculum();
			}
		}
	}
	
	private Curriculum readCurriculum(JsonReader jsonReader) throws IOException
	{
		Curriculum curriculum = new Curriculum();
		
		jsonReader.beginArray();
		while (jsonReader.hasNext())
		{
			// Every array element adds one course GUID and one session GUID. An element missing
			// either key still adds a null for that key.
			CourseSessionGiud courseSessionGiud = readCourseSessionGuids(jsonReader);
			curriculum.addCourseGuid(courseSessionGiud.mCourseGuid);
			curriculum.addSessionGuid(courseSessionGiud.mSessionGuid, true);

		}
		
		jsonReader.endArray();
		
		return curriculum;
	}
	private CourseSessionGiud readCourseSessionGuids(JsonReader jsonReader) throws IOException
	{
		CourseSessionGiud courseSessionGiud = new CourseSessionGiud();
				
		jsonReader.beginObject();
		while (jsonReader.hasNext())
		{
			String name = jsonReader.nextName();
			
			if ("RecordingGuid".equals(name))
			{
				// The answer's RecordingGuid is stored as the session GUID.
				courseSessionGiud.mSessionGuid = jsonReader.nextString();
			}
			else if ("CourseGuid".equals(name))
			{
				courseSessionGiud.mCourseGuid = jsonReader.nextString();
			}
			else
			{
				jsonReader.skipValue();
			}

		}
	
		jsonReader.endObject();
		
		return courseSessionGiud;
		
	}
	private void save() {
		// save curriculums to file
		Log.d(TAG1, "save");
		OutputStream outputStream = null;
		// The data is written to a temporary file first, and only then does the code delete the
		// old file and rename the temporary one.
		File curriculumsFileTemp = new File(Globals.getDir(0), "/curriculums.dat.temp");
		try
		{
			outputStream = new FileOutputStream(curriculumsFileTemp);
			
			JSONArray curriculums = new JSONArray();
			for (int i = 0; i < mCurriculums.length; i++)
			{
				// A slot whose toJSON returns null is left out, so the saved array can hold fewer
				// than three entries.
				JSONObject curriculum = mCurriculums[i].toJSON();
				if (curriculum != null)
				{
					curriculums.put(curriculum);
				}
			}
			String out = curriculums.toString();
			outputStream.write(out.getBytes());
			
			// replace file
			File curriculumsFile = new File(Globals.getDir(0), "/curriculums.dat");
			// A failed delete is only logged, and the rename is still attempted. For example,
			// delete fails when no file exists yet on the first save.
			if (!curriculumsFile.delete())
			{
				Log.d(TAG1, "fail ro delete file " + curriculumsFile);
			}
			if (!curriculumsFileTemp.renameTo(curriculumsFile))
			{
				Log.d(TAG1, "fail ro rename file " + curriculumsFile);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG1, "save", e);
		}
		finally
		{
			// Closing happens here whether or not the write succeeded. A failure on close is
			// logged only at verbose level.
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (Exception e)
				{
					Log.v(TAG1, "save", e);
				}
			}
		}
	}

	@Override
	public void parse(InputStream is) {
		if (is != null)
		{
			// A return value of 0 from jsonParse2 means the answer was read. Any other value skips
			// both the event and the save.
			int rc = jsonParse2(is);
			if (rc == 0)
			{
				mModelHandler.curriculumsEvent(mCurriculums);
				if (mCurriculums[2] != null)
				{
					// Only the popular list decides whether to save. Empty viewed or new lists are
					// still saved when the popular list has entries.
					if (mCurriculums[2].size() != 0)
					{
						save();
					}
				}
			}
		}
	}
	
	/**
	 * Holds the two GUIDs of one array element while its keys are read in any order.
	 */
	private static class CourseSessionGiud
	{
		String mCourseGuid;
		String mSessionGuid;
	}

}
