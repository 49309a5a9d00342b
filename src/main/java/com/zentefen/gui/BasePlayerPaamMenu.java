package com.zentefen.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

/**
 * This is class is responsible for the PAAM menu activity that works with slide show and
 * recording
 */
public class BasePlayerPaamMenu {
    public static final String TAG = "BasePlayerPaamMenu";


    /**
     * Playback state recorded when a list page hides the player, for the activity to pause or
     * resume later.
     */
    public static enum EnumPlaying {
        NOT_ACTIVE, // didn't save for the fragment in the background
        PLAY, // need to resume
        PUASE // need to pause
    }

    /**
     * Static, so the state outlives this menu and its activity until getAndResetPlaying clears it.
     */
    private static EnumPlaying sEnumPlaying = EnumPlaying.NOT_ACTIVE;

    private AppCompatActivity mActivity;

    private boolean mIsRefreshBookmarks = false;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    /**
     * -1 means the playback screen is showing. 0, 1 and 2 are the drawer rows: indexes, bookmarks
     * and search.
     */
    private int mPosition = -1;

    /**
     * The activity must have the drawer layout and list ids. Item clicks cast it to
     * BasePlayerActivity and BaseActivity.
     */
    public BasePlayerPaamMenu(AppCompatActivity activity) {
        mActivity = activity;

        mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.paam_drawer_layout);
        mDrawerList = (ListView) mActivity.findViewById(R.id.paam_drawer_list);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mPaamAdapter = new PaamAdapter(mActivity);
        mDrawerList.setAdapter(mPaamAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerToggle = new ActionBarDrawerToggle(mActivity, mDrawerLayout, R.drawable.ic_drawer, R.string.Open_courses, R.string.Close_courses);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity.getSupportActionBar().setHomeButtonEnabled(true);

    }

    private ActionBarDrawerToggle mDrawerToggle;


    private PaamAdapter mPaamAdapter;


    /**
     * @return false if the back press returned to the playback screen, true otherwise
     */
    public boolean onBackPressed() {
        // Only the index and bookmark pages consume back; there it returns to playback instead of
        // leaving.
        boolean retVal = true;
        //if the index or bookmark list is on the screen, go back to the playback screen
        if (mPosition == 0 || mPosition == 1) {
            playbackScreen();
            retVal = false;
        }
        return retVal;
    }

    public int getPosition() {
        return mPosition;
    }

    public void playbackScreen() {
        mPosition = -1;
        // VideoPlayerActivity uses the video container; any other activity uses the slide
        // container.
        mActivity.findViewById(mActivity instanceof VideoPlayerActivity ? R.id.video_container : R.id.slide_container).setVisibility(View.VISIBLE);
    }

    /**
     * Deferred: the bookmark tabs are rebuilt the next time row 1 is chosen, not here.
     */
    public void refreshBookmarks() {
        mIsRefreshBookmarks = true;
    }

    /**
     * Synchronize the state of the drawer indicator/affordance with the linked DrawerLayout.
     * <br>
     * This should be called from your <code>Activity</code>'s
     * {@link Activity#onPostCreate(Bundle) onPostCreate} method to synchronize after the DrawerLayout's instance state has been restored,
     * and any other time when the state may have diverged in such a way that the ActionBarDrawerToggle was not notified. (For example, if you
     * stop forwarding appropriate drawer events for a period of time.)
     */
    public void onPostCreate() {
        mDrawerToggle.syncState();

    }

    /**
     * This method should be called by your <code>Activity</code>'s <code>Activity.onConfigurationChanged(android.content.res.Configuration)</code> method.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * This method should be called by your <code>Activity</code> if it has an options menu (by overriding {@link Activity#onCreateOptionsMenu(Menu)})
     * and implementing {@link Activity#onOptionsItemSelected(MenuItem) onOptionsItemSelected}, or your
     * <code>Fragment</code> if it has an options menu and implementing <code>Fragment.onOptionsItemSelected</code>. This method should be
     * called at the beginning of your <code>onOptionsItemSelected</code> method. If
     * this method returns <code>true</code>, then your method should return <code>true</code> without additional processing.
     *
     * @param item The menu item that was selected.
     * @return <code>true</code> if the event was handled and no further processing is necessary.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    /**
     * This method should be called by your <code>Activity</code> from <code>Activity.onKeyDown</code>.
     *
     * @param keyCode the pressed key code
     * @return true if the menu key toggled the drawer
     */
    public boolean onKeyDown(int keyCode) {
        boolean retVal = false;
        // Any other key is left to the caller.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
            }
            retVal = true;
        }
        return retVal;
    }


    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {

            // Kept so the search row restores playback only if a list page was showing.
            final int prevPosition = mPosition;
            mPosition = position;

            mDrawerList.setItemChecked(position, true);
            mDrawerLayout.closeDrawer(mDrawerList);

            if (position == 0 || position == 1) {

                View slideContainer;
                FragmentTabHost fragmentTabHost;
                if (mActivity instanceof VideoPlayerActivity) {

                    slideContainer = mActivity.findViewById(R.id.video_container);

                    fragmentTabHost = (FragmentTabHost) mActivity.findViewById(R.id.tabHost);
                } else {

                    slideContainer = mActivity.findViewById(R.id.slide_container);
                    fragmentTabHost = (FragmentTabHost) mActivity.findViewById(R.id.tabHostSlide);

                }

                // The playback container is hidden so the tab content underneath is visible.
                slideContainer.setVisibility(View.GONE);
                //refresh
                if (position == 1 && mIsRefreshBookmarks) {

                    mIsRefreshBookmarks = false;
                    // All tabs are removed and rebuilt, using the host and content ids that match
                    // the activity type.
                    fragmentTabHost.clearAllTabs();

                    if (mActivity instanceof VideoPlayerActivity) {
                        ((BasePlayerActivity) mActivity).createTabs(R.id.tabHost,R.id.realTabContent);
                    } else {
                        ((BasePlayerActivity) mActivity).createTabs(R.id.tabHostSlide,R.id.realTabContentSlide);
                    }

                }

                // Tab index equals drawer position: 0 for indexes, 1 for bookmarks.
                fragmentTabHost.setCurrentTab(position == 0 ? 0 : 1);


                // The tab strip stays hidden, so pages are switched only from the drawer.
                mActivity.findViewById(android.R.id.tabs).setVisibility(View.GONE);


                // updatePausePlay keeps the controller's button in step with the player state
                // recorded here.
                if (((BasePlayerActivity) mActivity).isPlaying()) {
                    //when change to chapter list then need to change
                    ((BasePlayerActivity) mActivity).mMediaController.updatePausePlay();

                    sEnumPlaying = EnumPlaying.PLAY;
                } else {
                    sEnumPlaying = EnumPlaying.PUASE;

                }
                //refresh
                if (position == 1) {
                    ((BaseActivity) mActivity).refresh(ModelHandler.Refresh.BOOKMARK_FRAGMENT, null);
                }
                Log.i(TAG, "starting chapter/bookmark tab");

            } else if (position == 2) {
                // The search row hides nothing itself; it only undoes a list page that was
                // showing.
                if (prevPosition == 0 || prevPosition == 1) {
                    playbackScreen();
                }
                sEnumPlaying = ((BasePlayerActivity) mActivity).isPlaying() ? EnumPlaying.PLAY : EnumPlaying.PUASE;


                Log.i(TAG, "starting SearchActivity");

            }

        }
    }


    public static EnumPlaying getPlaying() {
        return sEnumPlaying;
    }

    /**
     * One-shot read: the state is returned once, then reset to NOT_ACTIVE, so later calls see
     * NOT_ACTIVE.
     */
    public static EnumPlaying getAndResetPlaying() {
        EnumPlaying retval = sEnumPlaying;
        sEnumPlaying = EnumPlaying.NOT_ACTIVE;
        return retval;
    }

    public static void setPlaying(boolean isPlaying) {
        sEnumPlaying = isPlaying ? EnumPlaying.PLAY : EnumPlaying.PUASE;
    }


    public class PaamAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        public PaamAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // Fixed at three rows, matching the position checks in the click listener and in
            // getView.
            return 3;
        }

        @Override
        public Object getItem(int position) {
            // The rows carry no data object; callers identify a row by its position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class MenuHolder {
            ImageView mImageView;
            TextView mTextView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuHolder h;


            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.paam_title_unit, parent, false);


                h = new MenuHolder();
                h.mTextView = (TextView) convertView.findViewById(R.id.paamTitleTextView);
                h.mImageView = (ImageView) convertView.findViewById(R.id.paamViewedItem);
                convertView.setTag(h);
            } else {
                // Recycled rows reuse the holder stored in the tag, so every row must come from
                // this same layout.
                h = (MenuHolder) convertView.getTag();

            }
            if (position == 0) {
                h.mTextView.setText(mActivity.getResources().getString(R.string.Indexes));
                h.mImageView.setImageResource(android.R.drawable.ic_menu_slideshow);
            } else if (position == 1) {
                h.mImageView.setImageResource(R.drawable.bookmark_sign_blue);
                h.mTextView.setText(mActivity.getResources().getString(R.string.Bookmarks));
            } else if (position == 2) {
                h.mTextView.setText(mActivity.getResources().getString(R.string.Search));
                h.mImageView.setImageResource(android.R.drawable.ic_menu_search);
            }


            return convertView;


        }


    }
}
