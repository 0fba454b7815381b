/*
 * Stand-in for the WebView engine's size (a renderer is not rebuilt): Robolectric's WebView has no
 * engine and stays 0x0, so no clip could be taken. This shadow takes the size its parent gives
 * exactly, and the screen's size where the spec gives none, and keeps the frame it is laid out
 * in. It draws no page. Registered for the
 * tests and the start through shadows= in src/test/resources/robolectric.properties.
 */
package com.bralarex.webclipper;

import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WebView.class)
public class ShadowSizedWebView extends ShadowWebView {

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics screen = realView.getResources().getDisplayMetrics();
        ReflectionHelpers.callInstanceMethod(View.class, realView, "setMeasuredDimension",
                ClassParameter.from(int.class, size(widthMeasureSpec, screen.widthPixels)),
                ClassParameter.from(int.class, size(heightMeasureSpec, screen.heightPixels)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = realView.getLeft() != left || realView.getTop() != top
                || realView.getRight() != right || realView.getBottom() != bottom;
        realView.setLeft(left);
        realView.setTop(top);
        realView.setRight(right);
        realView.setBottom(bottom);
        return changed;
    }

    /**
     * AT_MOST is taken in full, like EXACTLY; a real WebView measures its page content instead.
     */
    private static int size(int measureSpec, int screen) {
        return View.MeasureSpec.getMode(measureSpec) == View.MeasureSpec.UNSPECIFIED
                ? screen : View.MeasureSpec.getSize(measureSpec);
    }
}
