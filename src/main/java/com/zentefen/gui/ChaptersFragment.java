/*
 * Shows the chapters of a Session as a vertical list whose rows each hold two chapter cells on
 * phones or three on tablets. The session comes from a static field that setSession fills, and the
 * adapter reads it on creation and again whenever a CHAPTERS refresh arrives from MainManager.
 * ChapterAdapter maps each row to a slice of the flat chapter list, binds thumbnails, captions and
 * rounded durations, and sizes cells from the screen width. Tapping a cell sends the flat chapter
 * index, as a string, to the hosting BaseActivity as a CHOSE_CHAPTER refresh.
 */
package com.zentefen.gui;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentefen.data.Chapter;
import com.zentefen.data.Session;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.ImageLoader;
import com.zentefen.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class ChaptersFragment extends Fragment implements FragmentEventListener {

    public static final String TAG = "ChaptersFragment";
    /**
     * Static, so it is shared by every instance of this fragment and outlives them; it must be
     * non-null before onCreate, because the adapter reads its chapter list there.
     */
    private static Session sSession;
    /**
     * Kept from onCreateView so the adapter can inflate row layouts in getView; the list that
     * calls getView is only created in onCreateView, so it is set by then.
     */
    private LayoutInflater mInflater;
    private ChapterAdapter mChapterAdapter;

    public ChaptersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets refresh receive CHAPTERS events for the fragment's whole life;
        // onDestroy removes the same listener.
        MainManager.getInstance().addFragmentListener(this);

        mChapterAdapter = new ChapterAdapter();
        // Fills the adapter before any view exists; a null sSession here throws, since update
        // calls getChapters on it.
        mChapterAdapter.update(sSession);
    }

    /**
     * Replaces the session for all instances, but a live adapter only sees it on its next CHAPTERS
     * refresh.
     */
    public static void setSession(Session session) {
        sSession = session;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView;
        mInflater = inflater;
        contentView = inflater.inflate(R.layout.chapter_view, container, false);
        ListView chapterList = (ListView) contentView.findViewById(R.id.chapterList);

        // The adapter is built once in onCreate, so a recreated view reuses the same adapter and
        // its current list.
        chapterList.setAdapter(mChapterAdapter);
        return contentView;
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so MainManager stops delivering refresh calls to a
        // destroyed fragment.
        MainManager.getInstance().removeFragmentListener(this);
        super.onDestroy();
    }

    @Override
    public void refresh(FragmentEventListener.Type refreshType, Object obj) {
        if (Type.CHAPTERS.equals(refreshType)) {
            // The list is swapped and the change is reported together through runOnUiThread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChapterAdapter.update(sSession);
                    // Notify the observer for the new view list
                    mChapterAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Each list position is a row, not a chapter: row r covers chapters r*n to r*n+n-1, where n is
     * 3 on tablets and 2 otherwise.
     */
    public class ChapterAdapter extends BaseAdapter {
        private List<Chapter> mChapters = new ArrayList<Chapter>();
        private ImageLoader imageLoader=new ImageLoader(R.drawable.stub);

        public ChapterAdapter() {
        }

        /**
         * Compares by reference, so a new list object is always taken, while the same list changed
         * in place reports false; refresh notifies either way and ignores the result.
         */
        public boolean update(Session session){
            boolean changed = false;
            if(mChapters != session.getChapters()){
                changed = true;
                mChapters = session.getChapters();
            }
            return changed;
        }

        @Override
        public int getCount() {
            // Round up so a partially filled row is not lost.
            int itemsPerRow = Globals.isTablet() ? 3 : 2;
            // Ceiling division: 7 chapters give (7+1)/2 = 4 rows on a phone and (7+2)/3 = 3 rows
            // on a tablet, the last row partly filled; an empty list gives 0.
            int itemsListSize = (mChapters.size() + (itemsPerRow - 1)) / itemsPerRow;
            return itemsListSize;
        }

        @Override
        public Object getItem(int position) {
            // Indexes the flat chapter list directly with the given position.
            return mChapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public String getChaptersTexts(int position){
            return mChapters.get(position).getDescription();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Only positions above getCount are rejected; in that case the incoming convertView is
            // returned unchanged.
            if(position > getCount()){
                Log.e(TAG, "position > getCount " + position);
            } else {
                ViewChapterHolder holder;

                // A new row inflates the phone or tablet layout and caches its child views in a
                // holder stored as the view's tag, so recycled rows skip the lookups.
                if (convertView == null) {
                    int layoutId = R.layout.chapter_unit_phone;
                    if(Globals.isTablet()){
                        layoutId = R.layout.chapter_unit;
                    }
                    convertView = mInflater.inflate(layoutId, parent, false);
                    holder = new ViewChapterHolder();

                    holder.mChapterImageView1 = (ImageView) convertView.findViewById(R.id.ChapterImageView1);
                    holder.mChapterDurationTextView1 = (TextView) convertView.findViewById(R.id.ChapterDurationTextView1);
                    holder.mChapterCaptionTextView1 = (TextView) convertView.findViewById(R.id.ChapterCaptionTextView1);

                    holder.mChapterImageView2 = (ImageView) convertView.findViewById(R.id.ChapterImageView2);
                    holder.mChapterCaptionTextView2 = (TextView) convertView.findViewById(R.id.ChapterCaptionTextView2);
                    holder.mChapterDurationTextView2 = (TextView) convertView.findViewById(R.id.ChapterDurationTextView2);

                    holder.mLayout1 = (LinearLayout) convertView.findViewById(R.id.ChapterUnit1);
                    holder.mLayout2 = (LinearLayout) convertView.findViewById(R.id.ChapterUnit2);

                    // Init the 3rd column params and allow image list adapter to handle all list item
                    if(Globals.isTablet()) {
                        // The third-column views exist only in the tablet layout; on phones these
                        // holder fields stay null, which the two-cell height check below relies
                        // on.
                        holder.mChapterImageView3 = (ImageView) convertView.findViewById(R.id.ChapterImageView3);
                        holder.mChapterCaptionTextView3 = (TextView) convertView.findViewById(R.id.ChapterCaptionTextView3);
                        holder.mChapterDurationTextView3 = (TextView) convertView.findViewById(R.id.ChapterDurationTextView3);
                        holder.mLayout3 = (LinearLayout) convertView.findViewById(R.id.ChapterUnit3);
                    }
                    convertView.setTag(holder);
                } else {
                    holder = (ViewChapterHolder) convertView.getTag();
                }

                final ViewChapterHolder holderF = holder;

                // Must match the n used in getCount, or clicks and bindings would address the
                // wrong chapters.
                int imagesInRow = Globals.isTablet() ? 3 : 2;

                final int imagesInRowF = imagesInRow;
                // Each listener turns row and column into a flat index: on a tablet, row 2 column
                // 3 gives 2*3+2 = 8, which is what is sent to the activity.
                View.OnClickListener onChapterClick1 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "onClick1 " + position + ", " + mChapters.get(position * imagesInRowF).getTimeStamp());
                        ((BaseActivity)getActivity()).refresh(ModelHandler.Refresh.CHOSE_CHAPTER, Integer.toString(position * imagesInRowF));
                        Globals.onFlurryEvent("Chapter selected", "", "");
                    }
                };

                View.OnClickListener onChapterClick2 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "onClick2 " + position + ", " + mChapters.get(position * imagesInRowF+1).getTimeStamp());
                        ((BaseActivity)getActivity()).refresh(ModelHandler.Refresh.CHOSE_CHAPTER, Integer.toString(position * imagesInRowF + 1));
                        Globals.onFlurryEvent("Chapter selected", "", "");
                    }
                };

                View.OnClickListener onChapterClick3 = null;

                // For tablet
                if(Globals.isTablet()) {
                    onChapterClick3 = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "onClick3 " + position + ", " + mChapters.get(position * imagesInRowF + 2).getTimeStamp());
                            ((BaseActivity)getActivity()).refresh(ModelHandler.Refresh.CHOSE_CHAPTER, Integer.toString(position * imagesInRowF + 2));
                            Globals.onFlurryEvent("Chapter selected", "", "");
                        }
                    };
                }

                // Listeners are set again on every bind because a recycled row may now stand for a
                // different position.
                holder.mLayout1.setOnClickListener(onChapterClick1);
                holder.mLayout2.setOnClickListener(onChapterClick2);

                // For tablet
                if(Globals.isTablet()) {
                    holder.mLayout3.setOnClickListener(onChapterClick3);
                }

                // Top spacers show only on the first row and bottom spacers only on the last, so
                // the extra space appears at the list's ends and not between rows.
                View paddingTopSpace = convertView.findViewById(R.id.ChapterPaddingTopSpace1);
                paddingTopSpace.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                paddingTopSpace = convertView.findViewById(R.id.ChapterPaddingTopSpace2);
                paddingTopSpace.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

                View paddingBottomSpace = convertView.findViewById(R.id.ChapterPaddingBottomSpace1);
                paddingBottomSpace.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);
                paddingBottomSpace = convertView.findViewById(R.id.ChapterPaddingBottomSpace2);
                paddingBottomSpace.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);

                if(Globals.isTablet()) {
                    paddingTopSpace = convertView.findViewById(R.id.ChapterPaddingTopSpace3);
                    paddingTopSpace.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                    paddingBottomSpace = convertView.findViewById(R.id.ChapterPaddingBottomSpace3);
                    paddingBottomSpace.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);
                    paddingBottomSpace = convertView.findViewById(R.id.ChapterPaddingBottomSpace1);
                    paddingBottomSpace.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);
                    paddingBottomSpace = convertView.findViewById(R.id.ChapterPaddingBottomSpace2);
                    paddingBottomSpace.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);
                    paddingBottomSpace = convertView.findViewById(R.id.ChapterPaddingBottomSpace3);
                    paddingBottomSpace.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);
                }

                // The first cell always exists: for any row below getCount, position*n is below
                // the chapter count by the ceiling in getCount.
                Chapter chapter1 = mChapters.get(position * imagesInRow);
                // A null entry is bound as an empty Chapter, so the cell still gets its caption,
                // duration and stub image.
                if(chapter1 == null){
                    // TODO: Add default image here
                    chapter1 = new Chapter();
                }
                // Clears any height fixed on a previous bind so captions are measured from their text, up to
                // the layout's three lines.
                holder.mChapterCaptionTextView1.setMinHeight(0);
                holder.mChapterCaptionTextView1.setMaxLines(3);
                holder.mChapterCaptionTextView2.setMinHeight(0);
                holder.mChapterCaptionTextView2.setMaxLines(3);
                holder.mChapterCaptionTextView1.setText(chapter1.getDescription());
                // Adding 500 before dividing by 1000 rounds to the nearest whole second: 1499
                // gives 1 and 1500 gives 2.
                long time = (chapter1.getTimeStamp() + 500) / 1000;
                holder.mChapterDurationTextView1.setText(Globals.secondsForTimeFormat(time));

                // Recycled rows may have had this spacer hidden, so it is made visible again on
                // each bind.
                convertView.findViewById(R.id.ChapterPaddingMiddleSpace).setVisibility(View.VISIBLE);

                // This code replaces all data in the view of each row.
                // initialization of layout params saves performance.
                // TODO: When last chapter, change it's width to be the same like other chapters (2/3)
                // TODO: Consider even width space
                if (holder.layoutParamsF == null) {
                    // The size is worked out once per holder and kept in layoutParamsF and
                    // layoutParamsL, so later binds of a recycled row reuse it without measuring
                    // the display again.
                    Drawable drawable = holder.mChapterImageView1.getDrawable();
                    // The current image only supplies the aspect ratio; with no drawable, 266 by
                    // 149 is used instead.
                    int height = drawable != null ? drawable.getIntrinsicHeight() : 149;
                    int width = drawable != null ? drawable.getIntrinsicWidth() : 266;
                    int padding = convertView.findViewById(R.id.ChapterPaddingLeftSpace).getLayoutParams().width;
                    // MATCH_PARENT is a negative constant, not a width, so a fixed 20 pixels
                    // replaces it.
                    if(padding == ViewGroup.LayoutParams.MATCH_PARENT){
                        // That's a close approximation
                        padding = 20;
                    }
                    Point size = new Point();
                    getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                    // The screen width minus n+1 gaps is split into n cells: 1080 pixels with
                    // padding 20 on a phone gives (1080-60)/2 = 510.
                    int w = (size.x - padding * (imagesInRow + 1) + (0 * imagesInRow)) / imagesInRow;
                    // Keeps the image's aspect ratio: with the 266 by 149 fallback, a 510 wide
                    // cell becomes 510*149/266 = 285 pixels high in integer math.
                    height = w * height / width;
                    // One pair of parameter objects is shared by all cells of the row, so every
                    // column gets the same width.
                    holder.layoutParamsF = new FrameLayout.LayoutParams(w, height);
                    holder.layoutParamsL = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
                    holder.mChapterImageView1.setLayoutParams(holder.layoutParamsF);
                    holder.mLayout1.setLayoutParams(holder.layoutParamsL);
                }

                // Without a thumbnail URL the stub drawable is set directly, so a recycled cell
                // does not keep the previous chapter's image.
                if (chapter1.getThumbnailURL() != null) {
                    imageLoader.displayImage(chapter1.getThumbnailURL(), holder.mChapterImageView1);
                } else {
                    holder.mChapterImageView1.setImageResource(R.drawable.stub);
                }

                // The second cell is shown only when the row has a second chapter; in the last row
                // of an odd count it is hidden.
                if(position * imagesInRow + 1 < mChapters.size()) {
                    Chapter chapter2 = mChapters.get(position * imagesInRow + 1);
                    if (chapter2 == null) {
                        // TODO: Add default image here
                        chapter2 = new Chapter();
                    }
                    holder.mChapterCaptionTextView2.setText(chapter2.getDescription());
                    time = (chapter2.getTimeStamp() + 500) / 1000;
                    holder.mChapterDurationTextView2.setText(Globals.secondsForTimeFormat(time));

                    if (chapter2.getThumbnailURL() != null) {
                        imageLoader.displayImage(chapter2.getThumbnailURL(), holder.mChapterImageView2);
                    } else {
                        holder.mChapterImageView2.setImageResource(R.drawable.stub);
                    }
                    // Unlike the first cell, cells two and three get the shared size on every
                    // bind, which also covers holders whose size was set while those cells were
                    // hidden.
                    holder.mChapterImageView2.setLayoutParams(holder.layoutParamsF);
                    holder.mLayout2.setLayoutParams(holder.layoutParamsL);
                    holder.mLayout2.setVisibility(View.VISIBLE);
                } else{
                    holder.mLayout2.setVisibility(View.GONE);
                }

                // For tablet
                if(Globals.isTablet()) {
                    // The third column's spacer is reset just as the second's is, since recycling
                    // may have hidden it.
                    convertView.findViewById(R.id.ChapterPaddingMiddleSpace2).setVisibility(View.VISIBLE);
                    // Row r has a third chapter only when r*3+2 is below the count; with 7
                    // chapters, row 2 has only one chapter, so its second and third cells are
                    // hidden.
                    if (position * imagesInRow + 2 < mChapters.size()) {
                        Chapter chapter3 = mChapters.get(position * imagesInRow + 2);
                        if (chapter3 == null) {
                            // TODO: Add default image here
                            chapter3 = new Chapter();
                        }

                        // Clears any fixed height left on the third caption from an earlier bind,
                        // as is done for the first two above, before it is measured again.
                        holder.mChapterCaptionTextView3.setMinHeight(0);
                        holder.mChapterCaptionTextView3.setMaxLines(3);
                        holder.mChapterCaptionTextView3.setText(chapter3.getDescription());
                        time = (chapter3.getTimeStamp() + 500) / 1000;
                        holder.mChapterDurationTextView3.setText(Globals.secondsForTimeFormat(time));

                        if (chapter3.getThumbnailURL() != null) {
                            imageLoader.displayImage(chapter3.getThumbnailURL(), holder.mChapterImageView3);
                        } else {
                            holder.mChapterImageView3.setImageResource(R.drawable.stub);
                        }
                        holder.mChapterImageView3.setLayoutParams(holder.layoutParamsF);
                        holder.mLayout3.setLayoutParams(holder.layoutParamsL);
                        holder.mLayout3.setVisibility(View.VISIBLE);

                        // Runs once, after layout and before the next draw, when all three
                        // captions have their measured heights; the tallest height is then applied
                        // to each so the cells in the row line up.
                        holder.mChapterCaptionTextView1.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                int max = Math.max(holderF.mChapterCaptionTextView2.getMeasuredHeight(), holderF.mChapterCaptionTextView3.getMeasuredHeight());
                                max = Math.max(holderF.mChapterCaptionTextView1.getMeasuredHeight(), max);
                                // As textview text length is different the height is the same for all.
                                holderF.mChapterCaptionTextView1.setHeight(max);
                                holderF.mChapterCaptionTextView2.setHeight(max);
                                holderF.mChapterCaptionTextView3.setHeight(max);
                                // Removed after the first run so the fixed heights are not
                                // recalculated on every frame.
                                holderF.mChapterCaptionTextView1.getViewTreeObserver().removeOnPreDrawListener(this);
                                // Returning true lets this frame draw with the new heights.
                                return true;
                            }
                        });
                    } else {
                        holder.mLayout3.setVisibility(View.GONE);
                    }
                }

                // TODO: Assuming only 3 columns for tablet.
                if(holder.mLayout2.getVisibility() != View.GONE &&
                        (!(holder.mLayout3 != null) || holder.mLayout3.getVisibility() == View.GONE)){
                    // Reached on phone rows with two chapters and on tablet rows with exactly two,
                    // where mLayout3 is null or hidden; a row with one chapter gets no height
                    // equalizing.
                    holder.mChapterCaptionTextView1.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            int max = Math.max(holderF.mChapterCaptionTextView1.getMeasuredHeight(), holderF.mChapterCaptionTextView2.getMeasuredHeight());
                            // As textview text length is different the height is the same for all.
                            holderF.mChapterCaptionTextView1.setHeight(max);
                            holderF.mChapterCaptionTextView2.setHeight(max);
                            holderF.mChapterCaptionTextView1.getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        }
                    });
                }
                Log.d(TAG, "position " + position + ", text " + mChapters.get(position * imagesInRow).getDescription());
            }

            // Returns the bound row view, or the unchanged convertView when the position was
            // rejected above.
            return convertView;
        }

        /**
         * Caches one row's child views so findViewById runs once per inflated row; the sizing
         * parameters are computed once per holder and then reused.
         */
        private class ViewChapterHolder {
            /**
             * Null until the first bind of this holder; getView uses that null to decide when to
             * compute the cell size.
             */
            FrameLayout.LayoutParams layoutParamsF;
            LinearLayout.LayoutParams layoutParamsL;

            ImageView mChapterImageView1;
            TextView mChapterDurationTextView1;
            TextView mChapterCaptionTextView1;

            ImageView mChapterImageView2;
            TextView mChapterCaptionTextView2;
            TextView mChapterDurationTextView2;

            // For tablet
            ImageView mChapterImageView3;
            TextView mChapterCaptionTextView3;
            TextView mChapterDurationTextView3;

            LinearLayout mLayout1;
            LinearLayout mLayout2;
            LinearLayout mLayout3;
        }
    }
}
