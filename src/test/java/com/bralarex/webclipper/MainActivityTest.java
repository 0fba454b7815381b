/*
 * Robolectric tests of MainActivity's own behaviour: the toolbar at start, the default page, the
 * ad request, the URL field, shared text, the loading state and the back key. The WebView is
 * observed through its ShadowWebView. The last loaded URL stands for what the activity asked for,
 * and the reload and go-back counters record calls made on the view. Loading callbacks are invoked
 * directly on the clients the activity installed, so each loading state can be set up without a
 * real page.
 */
package com.bralarex.webclipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    /**
     * Types text and presses Done as the keyboard would, then returns the URL the activity asked
     * the WebView to load.
     */
    private static String type(MainActivity activity, String text) {
        EditText urlText = activity.findViewById(R.id.url_text);
        urlText.setText(text);
        urlText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return webView(activity).getLastLoadedUrl();
    }

    /** Text shared from another app, sent to the activity that the manifest's filter names. */
    private static Intent share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        return intent.setClassName(target.packageName, target.name);
    }

    @Test
    public void startShowsToolbarLoadsDefaultPageAndAsksForAnAd() {
        MainActivity activity = Start.launch().get();

        Menu menu = ((Toolbar) activity.findViewById(R.id.main_tool_bar)).getMenu();
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        assertEquals("Clip", menu.findItem(R.id.action_clip).getTitle());
        assertEquals("Share", menu.findItem(R.id.action_share).getTitle());
        assertTrue(activity.findViewById(R.id.url_text).isShown());
        assertTrue(activity.findViewById(R.id.reload_button).isShown());
        // With no default_page_key set, the start page is Google's home page.
        assertEquals("https://www.google.com/", webView(activity).getLastLoadedUrl());
        // The start asks the banner view for an ad; getLastRequest is non-null only after loadAd.
        assertNotNull(((AdView) activity.findViewById(R.id.adView)).getLastRequest());

        ClipTest.setPref("default_page_key", "https://example.org/");
        // A fresh launch reads the preference again, so the new default takes effect without a
        // restart of the app.
        assertEquals("https://example.org/", webView(Start.launch().get()).getLastLoadedUrl());
    }

    @Test
    public void urlFieldLoadsUrlsAsTheyAreAndSearchesWordsWithTheChosenEngine() {
        MainActivity activity = Start.launch().get();

        // Text that starts with a scheme loads exactly as typed, so the space in the path is left
        // unencoded.
        assertEquals("http://example.org/a b", type(activity, "http://example.org/a b"));
        assertEquals("https://example.org/", type(activity, "https://example.org/"));
        assertEquals("file:///sdcard/page.html", type(activity, "file:///sdcard/page.html"));
        // Text without a scheme is a search. Spaces become %20, and Google's form puts the query
        // after "#q=".
        assertEquals("https://www.google.com/#q=web%20clipper", type(activity, "web clipper"));
        ClipTest.setPref("search_engine_key", "DuckDuckGo");
        // "example.org" has a dot but no scheme, so it is still searched instead of loaded.
        assertEquals("https://duckduckgo.com/?q=example.org", type(activity, "example.org"));
        ClipTest.setPref("search_engine_key", "Bing");
        // "&" is encoded as %26, so it stays part of the query and does not split it.
        assertEquals("http://www.bing.com/search?q=a%26b", type(activity, "a&b"));

        EditText urlText = activity.findViewById(R.id.url_text);
        urlText.setText("other words");
        // Only the Done action loads, so Go leaves the last loaded URL unchanged.
        urlText.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://www.bing.com/search?q=a%26b", webView(activity).getLastLoadedUrl());
    }

    @Test
    public void sharedTextIsLoadedAtStartAndWhileRunning() {
        // setup() runs create, start and resume, so the shared text is handled as the activity
        // first opens.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, share("https://example.org/")).setup();
        EditText urlText = controller.get().findViewById(R.id.url_text);
        assertEquals("https://example.org/", urlText.getText().toString());
        assertEquals("https://example.org/", webView(controller.get()).getLastLoadedUrl());

        // newIntent delivers the share to the running activity through onNewIntent.
        controller.newIntent(share("shared words"));
        assertEquals("shared words", urlText.getText().toString());
        assertEquals("https://www.google.com/#q=shared%20words", webView(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void loadingStateDrivesProgressReloadButtonAndUrlField() {
        MainActivity activity = Start.launch().get();
        ShadowWebView webView = webView(activity);
        WebView realWebView = activity.findViewById(R.id.web_view);
        ImageButton reloadBtn = activity.findViewById(R.id.reload_button);
        View progressBar = activity.findViewById(R.id.progress_bar);

        // At progress 40 the bar shows, the field shows the page's URL and the button is red. A
        // tap while loading reloads nothing.
        webView.getWebViewClient().onPageStarted(realWebView, "https://example.org/", null);
        webView.getWebChromeClient().onProgressChanged(realWebView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals("https://example.org/", ((EditText) activity.findViewById(R.id.url_text)).getText().toString());
        assertEquals(Color.rgb(211, 47, 47), centreColour(reloadBtn));
        reloadBtn.performClick();
        assertEquals(0, webView.getReloadInvocations());

        // Progress 100 and page finished hide the bar and turn the button green; only then does a
        // tap reload.
        webView.getWebChromeClient().onProgressChanged(realWebView, 100);
        webView.getWebViewClient().onPageFinished(realWebView, "https://example.org/");
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals(Color.rgb(56, 142, 60), centreColour(reloadBtn));
        reloadBtn.performClick();
        assertEquals(1, webView.getReloadInvocations());
    }

    /**
     * Samples the middle pixel of the button's bitmap, which carries the state colour.
     */
    private static int centreColour(ImageButton button) {
        android.graphics.Bitmap picture = ((BitmapDrawable) button.getDrawable()).getBitmap();
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    @Test
    public void backKeyGoesBackInHistoryElseLeaves() {
        MainActivity activity = Start.launch().get();
        // With history present, Back steps the WebView back and keeps the activity open.
        webView(activity).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, webView(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView(activity).setCanGoBack(false);
        // Without history, a full press and release of Back finishes the activity and does not
        // call goBack again, so the count stays at 1.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, webView(activity).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
