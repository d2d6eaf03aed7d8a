/*
 * Stand-in for the setup wizard library's GlifLayout, which no package registry serves: a
 * vertical layout with a progress bar on top that setProgressBarShown shows or hides. The app's
 * layouts hold the views the code looks up inside it.
 */
package com.android.setupwizardlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class GlifLayout extends LinearLayout {

    private final ProgressBar mProgressBar;

    public GlifLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.GONE);
        addView(mProgressBar, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    public void setProgressBarShown(boolean shown) {
        mProgressBar.setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}
