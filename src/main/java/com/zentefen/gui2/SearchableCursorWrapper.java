package com.zentefen.gui2;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Turns the list of recent searches into the cursor a SearchView shows as suggestions: column 0 is
 * "_id", column 1 the search text.
 */
public class SearchableCursorWrapper {

    /**
     * Returns the strings that contain the query, ignoring case, in list order; an empty or null
     * query matches all of them. Each row's _id is the string's index in the list.
     */
    public static Cursor getCursorByQuery(List<String> list, String query) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1 });
        if (list == null) {
            return cursor;
        }
        String lowerQuery = (query == null) ? "" : query.toLowerCase(Locale.getDefault());
        for (int i = 0; i < list.size(); i++) {
            String item = list.get(i);
            if (item != null && item.toLowerCase(Locale.getDefault()).contains(lowerQuery)) {
                cursor.addRow(new Object[] { i, item });
            }
        }
        return cursor;
    }

    /**
     * Suggestion adapter over such a cursor. As the user types, the suggestions are narrowed to
     * the entries of the list that contain the typed text.
     */
    public static class SearchableCursorAdapter extends CursorAdapter {
        private final List<String> mList;

        public SearchableCursorAdapter(Context context, Cursor cursor, List<String> list) {
            super(context, cursor, 0);
            mList = list;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            return getCursorByQuery(mList, (constraint == null) ? "" : constraint.toString());
        }

        /**
         * The text a SearchView puts in its query field when a suggestion is picked with the keys.
         */
        @Override
        public CharSequence convertToString(Cursor cursor) {
            return cursor.getString(1);
        }
    }
}
