/*
 * Extends AdvancedWebView with two hooks: touch events go first to a GestureDetector supplied from
 * outside, and the soft keyboard's input attributes are changed on certain sites.
 * setGestureDetector must be called before any touch arrives, because onTouchEvent calls the
 * detector directly. The keyboard change reads MainActivity's static web view and shared
 * preferences, so both must be set up before an input field gets focus.
 */
package com.quabedor.chromewebstoredeveloperdashboard;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import im.delight.android.webview.AdvancedWebView;

public class CustomWebView extends AdvancedWebView {

    /**
     * Supplied by the owner through setGestureDetector and consulted first on every touch event.
     */
    private GestureDetector gestureDetector;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the detector consumes the event, the `||` short-circuits and the web view's own
        // touch handling is skipped.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The super call fills outAttrs first, so the edits below overwrite what the page asked
        // for.
        final InputConnection ic = super.onCreateInputConnection(outAttrs);

        // a web password variation keeps the keyboard from offering dictionary suggestions
        if( MainActivity.mWebView != null && MainActivity.mWebView.getUrl() != null && (MainActivity.mWebView.getUrl().contains("messenger.com") || MainActivity.mWebView.getUrl().contains("twitter.com")) && MainActivity.sharedPrefs.getBoolean("dictionary_general_category", true) ) {
            // Clearing only the variation bits keeps the input class, so ORing in the web password
            // variation replaces just the variation.
            outAttrs.inputType &= ~InputType.TYPE_MASK_VARIATION;
            outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        }

        return ic;
    }
}
