/*
 * Extends WebView to hide or show the support action bar according to the scroll direction. The
 * view's context must be an AppCompatActivity, since it is cast to one on every scroll.
 */
package com.jalbeza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The verse page. While toolbarScroll is on, scrolling down hides the toolbar and scrolling up
 * shows it again.
 */
public class NestedScrollWebView extends WebView {
    public boolean toolbarScroll = true;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        ActionBar actionBar = ((AppCompatActivity) getContext()).getSupportActionBar();
        // Scrolls that leave t unchanged, such as purely horizontal ones, are ignored, and so is
        // every scroll while toolbarScroll is off or the activity has no action bar.
        if (!toolbarScroll || actionBar == null || t == oldt) {
            return;
        }
        if (t > oldt) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }
}
