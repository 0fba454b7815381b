/*
 * A single-screen browser that clips web pages into image files. Pages load from the address bar,
 * from text shared in with ACTION_SEND, or from a default page; capture is refused while a page is
 * still loading. A capture runs takeScreenshot, then takeFull or takeVisible (chosen by preference
 * or a dialog), then setFilename, which hands off to saveImage or shareImage depending on the
 * isShare flag. The captured image travels between these steps in the shared mBitmap field and is
 * cleared after saving or sharing. On Android 6.0 and later, every capture first passes through a
 * runtime storage-permission check.
 */
package com.bralarex.webclipper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Regex character class; replaceAll in setFilename strips every character it matches from the
     * generated filename, whatever the page title contains.
     */
    private static final String RESERVED_CHARS = "[|\\?*<\":>/']";
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so the capture
     * resumes as a save (0) or a share (1) after the user answers.
     */
    private static final int REQUEST_CODE_SAVE = 0;
    private static final int REQUEST_CODE_SHARE = 1;

    private WebView mWebView;
    private EditText mUrlText;
    private ImageButton reloadBtn;
    private View mShutterView;
    /**
     * Set false in onPageStarted and true in onPageFinished; it blocks capture during loading and
     * makes the toolbar button act as stop or reload.
     */
    private boolean isFinished = false;
    /**
     * Set just before a share capture and read at the end of setFilename to route to shareImage
     * instead of saveImage; cleared on cancel, on capture failure and after sharing.
     */
    private boolean isShare = false;
    /**
     * Produced by takeFull or takeVisible and consumed by saveImage or shareImage, which set it
     * back to null once the image is written.
     */
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the keyboard closed at launch even though the address field is on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // On Lollipop and later, the WebView must opt into drawing the whole document, not just
        // the visible part, for takeFull to work; this has to happen before any WebView exists, so
        // before setContentView inflates one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_main);

        // set up ad view
        AdView adView = findViewById(R.id.adView);
        // Requests an ad for the banner declared in the layout.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Order matters: setToolbar assigns mUrlText and reloadBtn, which the WebView callbacks
        // set up in setClippingView use, and the share handling below needs both mUrlText and
        // mWebView.
        setToolbar();
        setClippingView();

        //Get the intent that started this activity
        Intent intent = getIntent();
        String action = intent.getAction();

        //Load the shared text, if a payload exists
        if (Intent.ACTION_SEND.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                CharSequence text = extras.getCharSequence(Intent.EXTRA_TEXT);
                if (text != null) {
                    String t = text.toString();
                    mUrlText.setText(t);
                    loadWebpage(t);
                }
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();

        //Load the shared text, if a payload exists
        if (Intent.ACTION_SEND.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                CharSequence text = extras.getCharSequence(Intent.EXTRA_TEXT);
                if (text != null) {
                    String t = text.toString();
                    mUrlText.setText(t);
                    loadWebpage(t);
                }
            }
        }
    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.main_tool_bar);

        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Stays true for the three known items; unknown ids return false so other handlers
                // can take them.
                boolean eventConsumed = true;

                switch (item.getItemId()) {
                    case R.id.action_settings:
                        Intent intent = new Intent(MainActivity.this, Preferences.class);
                        startActivity(intent);
                        break;
                    case R.id.action_clip:
                        // From Android 6.0 the storage permission is checked at runtime;
                        // checkPermission calls takeScreenshot itself, either right away or after
                        // the grant.
                        if (isM()) {
                            checkPermission(REQUEST_CODE_SAVE);
                        } else {
                            takeScreenshot();
                        }
                        break;
                    case R.id.action_share:
                        if(isM()) {
                            checkPermission(REQUEST_CODE_SHARE);
                        } else {
                            // isShare must be set before capturing, because setFilename reads it
                            // only at the very end of the capture chain.
                            isShare = true;
                            takeScreenshot();
                        }
                        break;

                    default:
                        eventConsumed = false;
                        break;
                }

                return eventConsumed;
            }
        });

        mUrlText = findViewById(R.id.url_text);
        mUrlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor is shown only while editing and is hidden again when the input is
                // submitted below.
                mUrlText.setCursorVisible(true);
            }
        });
        mUrlText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the keyboard's Done action or to any key-up event, such as a hardware
                // Enter; returns true in every case, so the editor action is always consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_UP)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mUrlText.setCursorVisible(false);
                    loadWebpage(mUrlText.getText().toString());
                }
                return true;
            }
        });

        reloadBtn = findViewById(R.id.reload_button);
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves two roles: reload once the page has finished, stop while it is
                // loading; the WebViewClient callbacks swap its icon to match.
                if (isFinished) {
                    mWebView.reload();
                } else {
                    mWebView.stopLoading();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsumed = true;
        // Back steps through the WebView history first; only when there is no history left does
        // default handling (leaving the activity) run.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            eventConsumed = super.onKeyDown(keyCode, event);
        }
        return eventConsumed;
    }

    private void setClippingView() {

        mShutterView = findViewById(R.id.shutter_view);
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // The start page comes from preferences and falls back to the Google home page.
        String default_page = spf.getString("default_page_key", "https://www.google.com/");

        mWebView = findViewById(R.id.web_view);
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this same WebView instead of being handed to another
                // app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Clearing isFinished here makes takeScreenshot refuse to capture until
                // onPageFinished; the address bar also follows redirects and link navigation.
                isFinished = false;
                mUrlText.setText(url);
                reloadBtn.setImageResource(R.drawable.ic_action_stop);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                isFinished = true;
                reloadBtn.setImageResource(R.drawable.ic_action_reload);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                ProgressBar progressBar = findViewById(R.id.progress_bar);
                // The bar is hidden only at 100 and reappears for any lower progress value, for
                // example when the next page starts.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        WebSettings settings = mWebView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAppCacheEnabled(false);
        settings.setAllowFileAccess(true);
        // These two file-URL access switches exist only from Jelly Bean, so they are set only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setDomStorageEnabled(true);

        // First load of the start page; a shared URL handled later in onCreate replaces it.
        mWebView.loadUrl(default_page);
    }

    private void loadWebpage(String text) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String selected_search_engine = pref.getString("search_engine_key", "Google");

        String search_engine = "";
        if (selected_search_engine.equals("DuckDuckGo")) {
            search_engine = "https://duckduckgo.com/?q=";
        } else if (selected_search_engine.equals("Google")) {
            search_engine = "https://www.google.com/#q=";
        } else if (selected_search_engine.equals("Bing")) {
            search_engine = "http://www.bing.com/search?q=";
        }

        if (text.startsWith("http://") || text.startsWith("https://") || text.startsWith("file://")) {
            mWebView.loadUrl(text);
        } else {
            mWebView.loadUrl(search_engine + Uri.encode(text));
        }
    }

    private void takeScreenshot() {
        // Capture is refused while loading; isShare is cleared so that a later plain clip is not
        // routed to sharing.
        if (!isFinished) {
            isShare = false;
            Toast.makeText(this, R.string.still_loading, Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // "Full" and "Visible" capture right away, "Ask" defers the choice to a dialog, and
            // any other value does nothing.
            String range_of_capture = spf.getString("capture_range_key", "Full");

            if (range_of_capture.equals("Full")) {
                takeFull();
            } else if (range_of_capture.equals("Visible")) {
                takeVisible();
            } else if (range_of_capture.equals("Ask")) {
                showSelectRangeDialog();
            }
        }
    }

    private void takeFull() {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String image_file_quality = spf.getString("image_file_quality_key", "High");
        // Measures the web view without a size limit and lays it out at its measured size, so the
        // bitmap below covers the whole page height rather than just the screen.
        mWebView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
        mWebView.layout(0, 0, mWebView.getMeasuredWidth(), mWebView.getMeasuredHeight());

        try {
            // Quality selects the pixel format: ARGB_8888 uses 4 bytes per pixel, ARGB_4444 and
            // RGB_565 use 2. A 1080 x 10000 page takes about 43 MB at High and about 21.6 MB at
            // Medium or Low.
            if (image_file_quality.equals("High")) {
                mBitmap = Bitmap.createBitmap(mWebView.getMeasuredWidth(), mWebView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            } else if (image_file_quality.equals("Medium")) {
                mBitmap = Bitmap.createBitmap(mWebView.getMeasuredWidth(), mWebView.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
            } else if (image_file_quality.equals("Low")) {
                mBitmap = Bitmap.createBitmap(mWebView.getMeasuredWidth(), mWebView.getMeasuredHeight(), Bitmap.Config.RGB_565);
            }
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "Error at create bitmap");
        }

        if (mBitmap == null) {
            Log.d(TAG, "bitmap is null");
            isShare = false;
            Toast.makeText(this, R.string.out_of_memory_error, Toast.LENGTH_LONG).show();
        } else {
            Canvas canvas = new Canvas(mBitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(mBitmap, 0, mBitmap.getHeight(), paint);
            // The web view renders itself into the canvas backed by mBitmap; the bitmap is now the
            // capture that setFilename passes on.
            mWebView.draw(canvas);

            setFilename();
        }
    }

    private void takeVisible() {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String image_file_quality = spf.getString("image_file_quality_key", "High");
        RelativeLayout webViewWrapper = findViewById(R.id.web_view_wrapper);
        // The wrapper is measured at exactly the web view's current on-screen width and height, so
        // the capture matches what is visible rather than the full page.
        webViewWrapper.measure(View.MeasureSpec.makeMeasureSpec(mWebView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mWebView.getHeight(), View.MeasureSpec.EXACTLY));
        webViewWrapper.layout(0, 0, mWebView.getMeasuredWidth(), mWebView.getMeasuredHeight());

        try {
            if (image_file_quality.equals("High")) {
                mBitmap = Bitmap.createBitmap(webViewWrapper.getMeasuredWidth(), webViewWrapper.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            } else if (image_file_quality.equals("Medium")) {
                mBitmap = Bitmap.createBitmap(webViewWrapper.getMeasuredWidth(), webViewWrapper.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
            } else if (image_file_quality.equals("Low")) {
                mBitmap = Bitmap.createBitmap(webViewWrapper.getMeasuredWidth(), webViewWrapper.getMeasuredHeight(), Bitmap.Config.RGB_565);
            }
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "Error at create bitmap");
        }

        if (mBitmap == null) {
            Log.d(TAG, "bitmap is null");
            isShare = false;
            Toast.makeText(this, R.string.out_of_memory_error, Toast.LENGTH_LONG).show();
        } else {
            Canvas canvas = new Canvas(mBitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(mBitmap, 0, mBitmap.getHeight(), paint);
            webViewWrapper.draw(canvas);

            setFilename();
        }
    }

    private void showSelectRangeDialog() {
        String fullStr = getResources().getString(R.string.range_full);
        String visibleStr = getResources().getString(R.string.range_visible);

        // Index 0 is full and index 1 is visible, matching the cases in the click handler below.
        final CharSequence[] ranges = {fullStr, visibleStr};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick a range or press cancel, and cancel is what resets
        // isShare.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.range_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(isShare) isShare = false;
            }
        });
        builder.setTitle(R.string.select_range_type)
                .setItems(ranges, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                dialog.dismiss();
                                // The capture runs 300 ms after the dialog is dismissed, posted to
                                // a Handler on the main thread that created it.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        takeFull();
                                    }
                                }, 300);
                                break;
                            case 1:
                                dialog.dismiss();
                                handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        takeVisible();
                                    }
                                }, 300);
                        }
                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void setFilename() {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String image_file_format = spf.getString("image_file_format_key", "JPEG");
        // Defaults to the public Pictures directory when no location has been set.
        final String save_location = spf.getString("save_location", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
        boolean edit_filename = spf.getBoolean("edit_filename", false);

        String filename = "";

        Calendar c = Calendar.getInstance();
        // The timestamp is always 14 digits; with the JPEG format and a page titled News the name
        // becomes News( + timestamp + ).jpg.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String date = sdf.format(c.getTime());

        // A format other than JPEG or PNG leaves the name empty.
        if (image_file_format.equals("JPEG")) {
            filename = mWebView.getTitle() + "(" + date + ")" + ".jpg";
        } else if (image_file_format.equals("PNG")) {
            filename = mWebView.getTitle() + "(" + date + ")" + ".png";
        }

        // Prohibit the name containing restricted characters
        filename = filename.replaceAll(RESERVED_CHARS, "");

        // With name editing on, saving or sharing waits for the dialog's OK button; with it off,
        // it happens immediately in the else branch.
        if (edit_filename) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.input_filename);
            final EditText input = new EditText(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            input.setLayoutParams(lp);
            input.setSingleLine(true);
            input.setText(filename);
            // Preselects everything except the 4-character extension, so typing replaces only the
            // base name.
            input.setSelection(0, filename.length() - 4);
            // The four numbers are spacing around the input inside the dialog.
            dialogBuilder.setView(input, 50, 60, 50, 60);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    // User-edited names pass the same length limit as generated ones.
                    final Editable newFilename = checkTextLength(input.getText());
                    final String path = save_location + File.separator
                            + newFilename.toString();

                    // Saving or sharing starts 300 ms after the dialog closes; the path and name
                    // are captured in final locals for the delayed runnable.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isShare) {
                                shareImage(newFilename.toString());
                                isShare = false;
                            } else {
                                saveImage(path);
                            }
                        }
                    }, 300);

                }
            }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(isShare) isShare = false;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            });
            dialogBuilder.show();
            // Forces the keyboard open so the preselected name can be edited at once.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            // Wrapped in a SpannableStringBuilder because checkTextLength needs an Editable that
            // it can shorten in place.
            Editable newFilename = checkTextLength(new SpannableStringBuilder(filename));
            String path = save_location + File.separator
                    + newFilename.toString();
            if(isShare) {
                shareImage(newFilename.toString());
                isShare = false;
            } else {
                saveImage(path);
            }
        }
    }

    /**
     * Names of 84 or more characters are cut to 84 by keeping the first 64 and the last 20. The
     * last 20 are exactly the generated "(" + 14-digit timestamp + ")" + ".jpg" or ".png", so the
     * timestamp and extension survive. For example, a 100-character name loses characters 64 to
     * 79.
     */
    private Editable checkTextLength(Editable newFileName) {
        if (newFileName.length() >= 84) {
            newFileName.delete(64, newFileName.length() - 20);
            Toast.makeText(this, R.string.filename_too_long, Toast.LENGTH_SHORT).show();
        }

        return newFileName;
    }

    private void saveImage(final String path) {
        // The scroll position is read before writing, and the shutter animation scrolls back to it
        // when it ends, since the capture re-lays out the web view.
        final int scrollY = mWebView.getScrollY();
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String image_file_format = spf.getString("image_file_format_key", "JPEG");
        FileOutputStream out = null;

        try {
            // Creates or overwrites the file at path; a missing directory or refused access
            // throws, and the catch below shows the save-failed toast.
            out = new FileOutputStream(path);

            if (out != null) {
                if (image_file_format.equals("JPEG")) {
                    // Quality 100 is the maximum for JPEG; PNG is lossless and ignores the quality
                    // value.
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } else if (image_file_format.equals("PNG")) {
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                out.close();

                // Notify the gallery application that a new file as been saved
                Intent intent = new Intent(
                        "android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                // The scan broadcast makes gallery apps pick up the new file without waiting for a
                // media rescan.
                Uri uri = Uri.fromFile(new File(path));
                intent.setData(uri);
                this.sendBroadcast(intent);

                Toast.makeText(this, R.string.action_saved,
                        Toast.LENGTH_SHORT).show();

                // The shutter overlay is shown only for the length of the animation and hidden
                // again in onAnimationEnd.
                mShutterView.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.shutter);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mWebView.scrollTo(0, scrollY);
                        mShutterView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                mShutterView.startAnimation(animation);
            }
        } catch (Exception e) {
            // Any failure while opening, compressing or closing ends here with a toast; the
            // finally block drops mBitmap either way.
            e.printStackTrace();
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mBitmap = null;
        }
    }

    /**
     * Instead of writing to save_location, the image is inserted as a new MediaStore entry named
     * filename, the bitmap is written through the returned content URI, and that URI is offered in
     * an ACTION_SEND chooser. The entry stays in the media store after sharing.
     */
    private void shareImage(String filename) {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String image_file_format = spf.getString("image_file_format_key", "JPEG");

        Intent shareIntent = new Intent();
        shareIntent.setType("image/*");
        shareIntent.setAction(Intent.ACTION_SEND);

        ContentValues values = new ContentValues();

        // The MIME type follows the format preference, matching the compression format chosen
        // below.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        if(image_file_format.equals("JPEG")) {
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        } else if(image_file_format.equals("PNG")) {
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        }

        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream outstream = null;
        try {
            outstream = getContentResolver().openOutputStream(uri);
            if(image_file_format.equals("JPEG")) {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
            } else if(image_file_format.equals("PNG")) {
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
            }
            outstream.close();

            mBitmap = null;

        } catch (Exception e) {
            Log.d("Web Clipper", "Error compress bitmap: " + e.getMessage());
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show();
            // Returning here skips the chooser, so nothing is shared when writing the image fails.
            return;
        } finally {
            try {
                if (outstream != null) {
                    outstream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The content URI, not a file path, is what receiving apps read the image from.
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_via)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The arrays are empty when the request was interrupted
        if (grantResults.length > 0) {
            // Only the first entry is checked because exactly one permission is requested; a
            // denial matches neither branch and nothing is captured.
            if(requestCode == REQUEST_CODE_SAVE && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takeScreenshot();
            } else if (requestCode == REQUEST_CODE_SHARE && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A granted share request sets isShare before capturing, just as the menu handler
                // does on older versions.
                isShare = true;
                takeScreenshot();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermission(int requestCode) {
        // When the permission is missing, the capture resumes in onRequestPermissionsResult with
        // the same request code.
        if (!hasSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            if(requestCode == REQUEST_CODE_SAVE) {
                takeScreenshot();
            } else if (requestCode == REQUEST_CODE_SHARE) {
                isShare = true;
                takeScreenshot();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasSelfPermission(Activity activity, String permission) {
        // checkSelfPermission exists only from API 23, hence the TargetApi annotation; callers
        // reach this only after isM returns true.
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isM() {
        // True on Android 6.0 (API 23) and later, where storage permission must be requested at
        // runtime.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

}
