/*
 * Hosts a card-style dialog whose header shows up to three title lines and whose body is filled by
 * the host activity. onCreate binds the activity as the listener and reads the titles, header
 * color and recording-menu flag from the arguments. onCreateView inflates the card, applies those
 * values, may play a scale-in animation, and then hands the content frame to the listener. The
 * static last content type is shared by every instance and decides whether the next card animates.
 * setSubtitle and onReplaceView use the inflated view, so they only work after onCreateView has
 * run.
 */
package com.zentefen.gui;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zentefen.utilities.Log;

public class DialogFragment extends Fragment {

    /**
     * Implemented by the hosting activity: onProvideDialogContent receives the content frame to
     * fill, and onDestroyView is forwarded when this fragment's view is torn down.
     */
    public interface OnFragmentInteractionListener {
        void onProvideDialogContent(FrameLayout frameLayout);
        void onDestroyView();
    }

    /**
     * Argument keys read in onCreate; callers put the three titles as strings, the header color as
     * an int and the recording flag as a boolean.
     */
    static final String TITLE_TEXT = "TitleText";

    static final String TITLE2_TEXT = "Title2Text";

    static final String TITLE3_TEXT = "Title3Text";

    static final String HEADER_COLOR = "HeaderColor";

    static final String IS_RECORDING_VISIBLE = "IsRecordingVisible";

    private boolean mIsRecordingVisible = false;

    /**
     * Static, so it outlives each instance: it holds the content type seen when the previous card
     * was created, letting the next card skip its animation after search results.
     */
    private static ContentProvider.ContentType mLastContentType = ContentProvider.ContentType.UNDEFINED;

    private String mTitleText;

    /**
     * Defaults to empty so the length check in onCreateView works even when no arguments were
     * supplied.
     */
    private String mTitle2Text = "";

    private String mTitle3Text = "";

    private int mHeaderColor;

    private View mView;

    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must implement the listener; otherwise creation fails here rather than at the
        // first callback.
        if (getActivity() instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) getActivity();
        } else {
            throw new RuntimeException(getActivity().toString() +  " must implement OnFragmentInteractionListener");
        }

        if (getArguments() != null) {

            mTitleText = getArguments().getString(TITLE_TEXT);
            if (mTitleText == null)
                mTitleText = "";

            mTitle2Text = getArguments().getString(TITLE2_TEXT);
            if (mTitle2Text == null)
                mTitle2Text = "";

            mTitle3Text = getArguments().getString(TITLE3_TEXT);
            if (mTitle3Text == null)
                mTitle3Text = "";

            // Missing keys fall back to Bundle defaults: color 0 and flag false, so the menu
            // button stays hidden.
            mHeaderColor = getArguments().getInt(HEADER_COLOR);

            mIsRecordingVisible = getArguments().getBoolean(IS_RECORDING_VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_dialog, container, false);

        TextView tv = (TextView) mView.findViewById(R.id.card_title);
        tv.setText(mTitleText);
        mView.findViewById(R.id.card_title_layout).setBackgroundColor(mHeaderColor);

        // The overflow button is shown only when the flag was set; it takes the header color and
        // opens the new-recording menu.
        if(mIsRecordingVisible) {
            ImageButton imageButton = (ImageButton) mView.findViewById(R.id.card_title_more_vert);

            imageButton.setBackgroundColor(mHeaderColor);
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNewRecordingDialog();
                }
            });
        }

        tv = (TextView) mView.findViewById(R.id.card_secondary_title);
        // An empty second title hides that line, and the third line is only considered when a
        // second line exists.
        if (mTitle2Text.length() > 0) {
            tv.setText(mTitle2Text);
            tv.setBackgroundColor(mHeaderColor);

            tv = (TextView) mView.findViewById(R.id.card_thread_title);
            // The third line is suppressed when the second starts with "0 ", e.g. "0 recordings",
            // so an empty count shows no thread title.
            if (mTitle3Text.length() > 0 && !mTitle2Text.startsWith("0 ")) {
                tv.setText(mTitle3Text);
                tv.setBackgroundColor(mHeaderColor);
                tv.setVisibility(View.VISIBLE);
            }

        } else
            tv.setVisibility(View.GONE);

        // skip the opening animation while showing or leaving search results
        if (ContentProvider.getContentType() != ContentProvider.ContentType.SEARCH_RESULTS &&
                ContentProvider.getContentType() != ContentProvider.ContentType.COURSE_SEARCH &&
                mLastContentType != ContentProvider.ContentType.SEARCH_RESULTS)
            animateDialogAppearance();

        // Updated after the check above so that the comparison sees the previous card's type, not
        // this one's.
        mLastContentType = ContentProvider.getContentType();

        // The content frame is handed over last, once the header is set up and any animation
        // attached.
        mListener.onProvideDialogContent((FrameLayout) mView.findViewById(R.id.dialog_content));

        return mView;
    }

    /**
     * Called after a change is made to "Dialog Content" frame layout.
     */
    public void onReplaceView() {
        // Asks the listener again to fill the same content frame; mView must already exist.
        mListener.onProvideDialogContent((FrameLayout) mView.findViewById(R.id.dialog_content));
    }

    private void animateDialogAppearance() {

        // Scales both axes from 0 to full size around the parent's center, with a pivot of 0.5 of
        // the parent on each axis.
        ScaleAnimation openAnimation = new ScaleAnimation(
                0, 1,
                0, 1,
                Animation.RELATIVE_TO_PARENT, 0.5f,
                Animation.RELATIVE_TO_PARENT, 0.5f);

        // A tension of 1.2 makes the card grow slightly past full size before settling, over 300
        // ms.
        openAnimation.setInterpolator(new OvershootInterpolator(1.2f));
        openAnimation.setDuration(300);

        openAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}

            @Override public void onAnimationEnd(Animation animation) {}

            @Override public void onAnimationRepeat(Animation animation) {}
        });

        // The animation is attached to the view before it is started, so it plays on the view's
        // next draw.
        mView.setAnimation(openAnimation);
        openAnimation.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Forwarded after super so the host learns the card's view is gone.
        mListener.onDestroyView();
    }

    public void setSubtitle(int size) {

        // Builds the count text, e.g. 1 gives "1 recording" and 3 gives "3 recordings". It also
        // replaces the second title stored for the card.
        mTitle2Text = (size == 1) ? size + " recording" : size + " recordings";

        // Needs mView, so this may only be called after onCreateView; the third title line is left
        // as it is.
        TextView tv = (TextView) mView.findViewById(R.id.card_secondary_title);

        if (mTitle2Text.length() > 0) {
            tv.setText(mTitle2Text);
            tv.setBackgroundColor(mHeaderColor);
            tv.setVisibility(View.VISIBLE);
        } else
            tv.setVisibility(View.GONE);
    }

    private void openNewRecordingDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String[] itemsArray = new String[]{"Upload new recording"};

        builder.setItems(itemsArray,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("DialogFragment", "openNewRecordingDialog");
                        Intent intent = new Intent(getActivity(), AddRecordingActivity.class);
                        // Request code 12 is given to the activity, so the result arrives in the
                        // activity's onActivityResult rather than in this fragment.
                        getActivity().startActivityForResult(intent, 12);
                    }
                });

        AlertDialog dialog = builder.create();

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // Show the dialog at the top right corner without dimming the background
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        // Clearing the dim flag keeps the screen behind the menu at full brightness.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        // 58 density-independent pixels are converted with the system density, e.g. 116 px at
        // density 2.0, and offset the menu down from the top edge.
        lp.y = (int)(58 * Resources.getSystem().getDisplayMetrics().density);

        // The attributes are applied before show so the menu first appears at its final position.
        dialogWindow.setAttributes(lp);
        dialog.show();
    }
}
