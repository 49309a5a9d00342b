/*
 * Shows one list, chosen once when the view is created from the static
 * ContentProvider.mContentType: either live webcast sessions or recordings that are still waiting
 * to be uploaded. While its view exists the fragment is registered with MainManager as a fragment
 * listener. refresh() acts only on events that match the current mode, and it either rebuilds the
 * rows, updates one row's upload percent, or calls onBackPressed when the list empties or the
 * connection drops. Both rebuild methods run on the UI thread, clear the adapter and refill it
 * from the session manager or the records manager. The inner adapter keeps three parallel lists,
 * for course, session and progress, indexed by row position.
 */
package com.zentefen.gui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentefen.data.Course;
import com.zentefen.data.Session;
import com.zentefen.model.MainManager;
import com.zentefen.model.RecorderRecordsManager;
import com.zentefen.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class ActiveNowFragment extends Fragment implements FragmentEventListener {

    final String TAG = "ActiveNowFragment";
    private Activity mActivity;

    private RecordingsAdapter mWebcastAdapter;
    private RecordingsAdapter mUploadAdapter;

    private ListView mListView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Activity is cached here because refresh() and both update methods call runOnUiThread
        // and onBackPressed through it.
        mActivity = getActivity();

        // The adapters are created only once per fragment instance, so if onCreate runs again on
        // the same instance the existing rows are kept. Both adapters are created together, so
        // testing one of them is enough.
        if (mWebcastAdapter == null) {
            mWebcastAdapter = new RecordingsAdapter(getActivity(), false);
            mUploadAdapter = new RecordingsAdapter(getActivity(), true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.courses_view, container, false);
        // The listener is registered here and removed in onDestroyView, so refresh() only reaches
        // this fragment while mListView and the adapters are in use.
        MainManager.getInstance().addFragmentListener(this);

        mListView = (ListView) v.findViewById(R.id.coursesListView);

        // The mode is read only here to choose the adapter. refresh() reads
        // ContentProvider.mContentType again each time it is called.
        switch (ContentProvider.mContentType) {
            case LIVE_NOW:
                mListView.setAdapter(mWebcastAdapter);
                updateWebcast();
                // Only webcast rows get a click handler; upload rows are not clickable.
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The same position indexes both parallel lists, so this session and this
                        // course come from the same row.
                        Session session = (Session) mWebcastAdapter.getItem(position);
                        Course c = mWebcastAdapter.getCourse(position);
                        new SessionList((BaseActivity) mActivity, null).chooseChapter(c, session, true, 0);
                    }
                });
                break;
            case UPLOADS:
                mListView.setAdapter(mUploadAdapter);
                updateUpload();
                break;
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        MainManager.getInstance().removeFragmentListener(this);
        super.onDestroyView();
    }

    @Override
    public void refresh(Type type, Object obj) {
        if ((type == Type.WEBCAST) && ContentProvider.ContentType.LIVE_NOW.equals(ContentProvider.mContentType)) {
            updateWebcast();
        } else if ((type == Type.UPLOAD_CREATE) && ContentProvider.ContentType.UPLOADS.equals(ContentProvider.mContentType)) {
            Log.d(TAG, "updateUpload");
            updateUpload();
        } else if ((type == Type.WEBCAST_STATE) && ContentProvider.ContentType.LIVE_NOW.equals(ContentProvider.mContentType)) {
            // A state change that arrives while no webcast rows are shown is dropped, so it cannot
            // close the screen on an empty list.
            if (mWebcastAdapter.getCount() == 0) {
                Log.d(TAG, "get webcast and ignore: "+obj);
                return;
            }

            updateWebcast();

            // runOnUiThread runs the task at once on the UI thread, or queues it after
            // updateWebcast's task on other threads. Either way the count below is read after the
            // rebuild.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The rebuild left no webcasts, so the screen is closed instead of showing an
                    // empty list.
                    if (mWebcastAdapter.getCount() == 0) {
                        mActivity.onBackPressed();
                    } else {
                        Log.d(TAG, "Webcast dialog: notifyDataSetChanged");
                        mWebcastAdapter.notifyDataSetChanged();
                    }
                }
            });
        } else if ((type == Type.UPLOAD_PROGRESS) && ContentProvider.ContentType.UPLOADS.equals(ContentProvider.mContentType)) {
            // The percent comes from the uploader, not from the event. obj is the guid of the
            // record being sent, and it selects the row.
            int percent = MainManager.getInstance().getRecorderUploaderManager().getSendPercent();
            // A redraw is posted only when the value changed. For example, two events that both
            // report 40 give one redraw.
            final boolean isUpdated = mUploadAdapter.setProgress((String)obj, percent);
            if (isUpdated) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUploadAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else if ((type == Type.CONNECTION_LOST) && ContentProvider.ContentType.LIVE_NOW.equals(ContentProvider.mContentType)) {
            // The screen is closed on connection loss only when webcast rows are shown.
            if (mWebcastAdapter.getCount() > 0) {
                Log.d(TAG, "close webcast");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.onBackPressed();
                    }
                });
            }
        } else if ((type == Type.CONNECTION_FOUND) && ContentProvider.ContentType.LIVE_NOW.equals(ContentProvider.mContentType)) {
            // After a reconnect the list is reloaded only if it already had rows; an empty list
            // stays as it is.
            if (mWebcastAdapter.getCount() > 0) {
                Log.d(TAG, "open webcast");
                updateWebcast();
            }
        }
    }

    /**
     * Rebuilds the rows from every course, one row per webcast session. A course with two webcasts
     * gives two rows that hold the same Course. The rebuild and the notify are posted to the UI
     * thread so this can be called from any thread.
     */
    private void updateWebcast() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebcastAdapter.clear();
                List<Course> coursesList = MainManager.getInstance().getSessionManager().getCoursesList();
                for (Course course : coursesList) {
                    List<Session> webcastList = course.getWebcastSessions();
                    for (Session session : webcastList) {
                        mWebcastAdapter.add(course, session);
                    }
                }
                mWebcastAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Rebuilds one upload row per record string from the records manager. If there are no records
     * the screen is left with a back press.
     */
    private void updateUpload() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUploadAdapter.clear();
                List<String> nonSentRecords = MainManager.getInstance().getRecorderRecordsManager().getRecords();

                for (String item : nonSentRecords) {
                    // Each stored record string is parsed into a Record, which supplies
                    // courseGuid, sessionGuid and title.
                    RecorderRecordsManager.Record record = MainManager.getInstance().getRecorderRecordsManager().getStructureFromRecord(item);

                    // This is the guid of the recording the uploader is sending now. It marks
                    // which row gets a live percent.
                    String currentSessionGuid = MainManager.getInstance().getRecorderUploaderManager().getRecordingGuid();

                    // The course may be null. getView then clears the colour and the short title.
                    Course course = MainManager.getInstance().getSessionManager().getCourse(record.courseGuid);
                    // A Session is built only to carry the guid and title that getView and
                    // setProgress read.
                    Session session = new Session();
                    session.setGuid(record.sessionGuid);
                    session.setTitle(record.title);


                    mUploadAdapter.add(course, session);

                    // Only the row being sent gets the current percent; every other row keeps the
                    // 0 set by add().
                    if (record.sessionGuid.equals(currentSessionGuid)) {
                        int percent = MainManager.getInstance().getRecorderUploaderManager().getSendPercent();
                        mUploadAdapter.setProgress(record.sessionGuid, percent);
                    }
                    Log.d(TAG, "Upload " + session.getGuid() + " (" + session.getTitle() + ")");
                }

                // With no records left, the screen goes back. The adapter has already been
                // cleared.
                if (nonSentRecords.isEmpty()) {
                    mActivity.onBackPressed();
                }

                Log.d(TAG, "Upload mDialogUploadAdapter count " + mUploadAdapter.getCount());
            }
        });
    }



    /**
     * Backs both lists with three parallel lists: row i is course i, session i and progress i.
     * add() and clear() change all three together so that they stay the same length.
     * mIsUploadDialog chooses which views a row shows.
     */
    class RecordingsAdapter extends BaseAdapter {
        private List<Course> mCoursesList = new ArrayList<>();
        private List<Session> mSessionsList = new ArrayList<>();
        /**
         * Per-row upload percent, starting at 0 when the row is added. getView reads it only in
         * upload mode.
         */
        private List<Integer> mSessionsProgressList = new ArrayList<>();

        private LayoutInflater mInflater;
        private Context mContext;
        private boolean mIsUploadDialog;

        public RecordingsAdapter(Context context, boolean isUploadDialog) {
            mContext = context;
            mIsUploadDialog = isUploadDialog;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * course may be null for an upload record whose course is not found; getView handles that
         * case.
         */
        public void add(Course course, Session session) {
            mCoursesList.add(course);
            mSessionsList.add(session);
            mSessionsProgressList.add(new Integer(0));
            // The log shows the new size and the progress of row 0, not of the row just added.
            Log.d(TAG, "upload add progress 1. size is " + mSessionsProgressList.size() +
                    ". mSessionsProgressList(0) " + mSessionsProgressList.get(0));
        }

        /**
         * Set the sent percent of the current sending video.
         * @param recordGuid the guid of the video that being send
         * @param progress   sent percent, between 0-100.
         * @return true if progress changed, false otherwise.
         */
        @SuppressWarnings("all")
        public boolean setProgress(String recordGuid, int progress) {
            // The scan runs to the end, so if a guid appears twice the last match wins. For
            // example, rows A, B, A with recordGuid A give position 2.
            int position = -1;
            boolean ret = false;
            for (int i = 0; i < mSessionsList.size(); ++i) {
                if (mSessionsList.get(i).getGuid().equals(recordGuid)) {
                    position = i;
                }
            }
            if (position != -1) {
                // The int is autoboxed and equals compares values. For example, a stored 40 and
                // progress 40 leave the row alone and return false.
                if (!mSessionsProgressList.get(position).equals(progress)) {
                    mSessionsProgressList.set(position, progress);
                    Log.i(TAG, "setProgress position " + position + ", progress " + progress);
                    ret = true;
                }
            }
            return ret;
        }

        /**
         * Finds, among the webcast sessions of the row's course, the one whose guid matches the
         * row's session. It removes that session from the Course itself and then drops the row
         * from the course and session lists. If no guid matches, nothing changes. The notify is
         * posted to the UI thread.
         */
        public void removeWebcast(int removePos) {
            Course course = mCoursesList.get(removePos);
            for (int i = 0; i < course.getWebcastSessions().size(); ++i) {
                if (course.getWebcastSession(i).getGuid().equals(mSessionsList.get(removePos).getGuid())) {
                    Log.d(TAG, "remove the webcast session " + mSessionsList.get(removePos).getTitle() + " from the course");
                    course.removeWebcastSession(i);
                    mCoursesList.remove(removePos);
                    mSessionsList.remove(removePos);
                    Log.d(TAG, "webcast count " + mSessionsList.size());
                    ActiveNowFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                    break;
                }
            }
        }

        /**
         * All three lists are emptied together so indices stay aligned. No notify is sent here;
         * the callers send it.
         */
        public void clear() {
            mCoursesList.clear();
            mSessionsList.clear();
            mSessionsProgressList.clear();
        }

        @Override
        public int getCount() {
            return mSessionsList.size();
        }

        @Override
        public Object getItem(int position) {
            return mSessionsList.get(position);
        }

        public Course getCourse(int position) {
            return mCoursesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so an id does not follow an item across a rebuild.
            return position;
        }

        @SuppressWarnings("all")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CourseHolder holder;

            // A recycled view is reused only if it carries a holder; otherwise a new row is
            // inflated and set up once for this adapter's mode.
            if (convertView != null && convertView.getTag() != null) {
                holder = (CourseHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.active_now_unit, parent, false);
                holder = new CourseHolder();

                holder.viewedItem = (ImageView) convertView.findViewById(R.id.courseImageView);
                holder.courseShortcutTitleView = (TextView) convertView.findViewById(R.id.courseShortcutTextView);
                // Upload rows show the title in recordingTextView and hide the second title and
                // the instructor. instructorView stays null in this mode, which is why it is only
                // written in webcast mode.
                if (mIsUploadDialog) {
                    holder.recordingView = (TextView) convertView.findViewById(R.id.recordingTextView);
                    holder.recordingView.setVisibility(View.VISIBLE);
                    (convertView.findViewById(R.id.recordingTextView1)).setVisibility(View.GONE);
                    (convertView.findViewById(R.id.instructorViewTextView)).setVisibility(View.GONE);
                } else {
                    holder.recordingView = (TextView) convertView.findViewById(R.id.recordingTextView1);
                    holder.instructorView = (TextView) convertView.findViewById(R.id.instructorViewTextView);
                }
                holder.lastUpdateView = (TextView) convertView.findViewById(R.id.lastUpdateTextView);

                holder.progressBarUpload = (ProgressBar) convertView.findViewById(R.id.progressBarUpload);

                convertView.setTag(holder);
            }

            if (position > getCount()) {
                Log.e(TAG, "position > getCount " + position);
                return convertView;
            }

            // The spacer must be set both ways because a recycled view may have been row 0 before.
            if (position == 0) {
                (convertView.findViewById(R.id.firstUnitSpace)).setVisibility(View.VISIBLE);
            } else {
                (convertView.findViewById(R.id.firstUnitSpace)).setVisibility(View.GONE);
            }

            Course course = mCoursesList.get(position);

            if (course != null) {
                int color = course.getColor();
                // A colour of 0 means no colour: the filter is cleared so a recycled view does not
                // keep the tint of the row it showed before. SRC_ATOP tints the background
                // drawable with the course colour.
                if (color != 0) {
                    Drawable drawable = holder.viewedItem.getBackground();
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                } else {
                    holder.viewedItem.getBackground().clearColorFilter();
                }

                holder.courseShortcutTitleView.setText(course.getNameShortcut());
            } else {
                holder.viewedItem.getBackground().clearColorFilter();
                holder.courseShortcutTitleView.setText("");
            }

            String recordingTitle = mSessionsList.get(position).getTitle();

            holder.recordingView.setText(recordingTitle);

            if (mIsUploadDialog) {
                holder.progressBarUpload.setVisibility(View.VISIBLE);
                // The upload percent, 0 to 100 as passed to setProgress, is drawn as the bar's
                // secondary progress.
                holder.progressBarUpload.setSecondaryProgress(mSessionsProgressList.get(position));
            } else {
                holder.instructorView.setText(mSessionsList.get(position).getInstructorName());
            }

            return convertView;
        }

        /**
         * Caches a row's child views so that findViewById runs only when the row is inflated.
         */
        private class CourseHolder {
            ImageView viewedItem;
            ProgressBar progressBarUpload;
            TextView recordingView;
            TextView instructorView;
            TextView courseShortcutTitleView;
            TextView lastUpdateView;
        }
    }
}
