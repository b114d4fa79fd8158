/*
 * SearchView variant that refuses cursor-based suggestion adapters and exposes its inner
 * auto-complete text field, so callers can attach their own adapter to it through
 * getSearchAutoComplete.
 */
package com.zalrolia.sgflight.util;

import android.content.Context;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

import com.zalrolia.sgflight.R;

public class ArrayAdapterSearchView extends SearchView {

    private SearchView.SearchAutoComplete searchAutoComplete;

	public ArrayAdapterSearchView(Context context) {
		super(context);
        setUpAutoComplete();
	}

	public ArrayAdapterSearchView(Context context, AttributeSet attr) {
		super(context, attr);
        setUpAutoComplete();
	}

    /**
     * Both constructors run this after super, once SearchView's search_src_text view exists; the
     * field starts with no adapter or click listener.
     */
    private void setUpAutoComplete() {
        searchAutoComplete = (SearchView.SearchAutoComplete)findViewById(R.id.search_src_text);
        searchAutoComplete.setAdapter(null);
        searchAutoComplete.setOnItemClickListener(null);
    }

    @Override
    public void setSuggestionsAdapter(CursorAdapter adapter) {
        // Intentionally Empty. Prevent a suggestions adapter from being set.
    }

    public SearchAutoComplete getSearchAutoComplete() {
        return searchAutoComplete;
    }
}
