/*
 * Robolectric tests of MainActivity's Clip and Share actions. Before each test, the save
 * preference points at a folder under the app's files directory and storage permission is granted.
 * Each test starts the app as the launcher does, loads a page through the shadow's client
 * callbacks and clicks toolbar items. It then advances the main looper by one second so that
 * posted and delayed steps run. The saved files, MediaStore inserts, broadcasts, toasts and
 * dialogs are checked afterwards. setPref, loaded and menu are static so that other test classes
 * can drive the app the same way.
 */
package com.bralarex.webclipper;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ClipTest {

    private static final String NAME = "httpsexample\\.org\\(\\d{14}\\)";

    private final Application app = RuntimeEnvironment.getApplication();
    private File saveDir;

    @Before
    public void setUp() {
        saveDir = new File(app.getFilesDir(), "clips");
        saveDir.mkdirs();
        // Sends each clip into saveDir, so onlyFile can count what a test produced.
        setPref("save_location", saveDir.getAbsolutePath());
        // Granted by default; the first test denies it again to follow the request path.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Boolean values are stored as booleans, and any other value is cast to String, so other types
     * throw ClassCastException. commit() writes synchronously, so the activity reads the new value
     * on its next access.
     */
    static void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    /** MainActivity from the launcher, with url loaded to the end. */
    static MainActivity loaded(String url) {
        MainActivity activity = Start.launch().get();
        load(activity, url);
        return activity;
    }

    /** Loads url to the end, the engine's callbacks played by Robolectric. */
    private static void load(MainActivity activity, String url) {
        WebView webView = activity.findViewById(R.id.web_view);
        // Makes the shadow fire the page-started and page-finished callbacks on loadUrl. It must
        // be set before loadUrl, or the activity would still treat the page as loading.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(url);
        idle();
    }

    /** Clicks a menu item of the main toolbar and lets the delayed steps run. */
    static void menu(MainActivity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.main_tool_bar)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static void idle() {
        // The main looper is paused under Robolectric. This runs everything posted on it with a
        // delay of up to one second, such as the shutter hiding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Fails unless the save folder holds exactly one file, so stray files from an earlier clip
     * show up as errors.
     */
    private File onlyFile() {
        File[] files = saveDir.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * decodeFile fills outMimeType, outWidth and outHeight in the options; the returned bitmap is
     * not needed.
     */
    private static BitmapFactory.Options decode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void clipAsksForPermissionThenSavesJpegTellsScannerAndPlaysShutter() {
        // With storage permission denied, Clip has to ask for it before writing anything.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity activity = loaded("https://example.org/");

        menu(activity, R.id.action_clip);
        // Nothing is written while the request is still pending.
        assertEquals(0, saveDir.list().length);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests, so the result is delivered by hand with
        // the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        File file = onlyFile();
        assertTrue(file.getName(), file.getName().matches(NAME + "\\.jpg"));
        BitmapFactory.Options image = decode(file);
        assertEquals("image/jpeg", image.outMimeType);
        // The web view is laid out at the screen's width, so a full clip is exactly that many
        // pixels wide.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, image.outWidth);
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The shutter overlay shows right after saving, and the next second of looper time hides
        // it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shutter_view).getVisibility());
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.shutter_view).getVisibility());
    }

    @Test
    public void shareInsertsImageIntoMediaStoreAndOffersItInAChooser() {
        MainActivity activity = loaded("https://example.org/");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The shadow resolver gives the first insert a row URI ending in 1. Registering a stream
        // for that URI captures the bytes the app writes to it.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(uri, written);

        menu(activity, R.id.action_share);

        android.content.ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(NAME + "\\.jpg"));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        byte[] bytes = written.toByteArray();
        BitmapFactory.Options image = new BitmapFactory.Options();
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, image);
        assertEquals("image/jpeg", image.outMimeType);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing goes only through MediaStore and leaves the save folder empty.
        assertEquals(0, saveDir.list().length);
    }

    private void emptySaveDir() {
        for (File file : saveDir.listFiles()) {
            file.delete();
        }
    }

    /** Clicks Clip on an emptied save folder and returns the one file that it saved. */
    private File clip(MainActivity activity) {
        emptySaveDir();
        menu(activity, R.id.action_clip);
        return onlyFile();
    }

    @Test
    public void stillLoadingSaysSoAndTheDroppedShareLeavesTheNextClipAClip() {
        // The launch loads no page with completed callbacks, so the activity still counts the page
        // as loading.
        MainActivity activity = Start.launch().get();
        menu(activity, R.id.action_share);
        assertEquals("The page is still loading", ShadowToast.getTextOfLatestToast());
        // A share refused while loading inserts nothing.
        assertEquals(0, shadowOf(activity.getContentResolver()).getInsertStatements().size());

        load(activity, "https://example.org/");
        // After the page loads, Clip saves a file and starts no chooser, so the earlier refused
        // share was not kept and replayed.
        assertTrue(clip(activity).getName().matches(NAME + "\\.jpg"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void captureRangeFullVisibleOrAskedWithCancel() {
        MainActivity activity = loaded("https://example.org/");
        int screenHeight = app.getResources().getDisplayMetrics().heightPixels;
        // The wrapper is shorter than the screen because the toolbar takes space. A full capture
        // is screen-high, while a Visible capture matches the wrapper.
        int visibleHeight = activity.findViewById(R.id.web_view_wrapper).getHeight();
        assertTrue(visibleHeight < screenHeight);
        assertEquals(screenHeight, decode(clip(activity)).outHeight);

        setPref("capture_range_key", "Visible");
        assertEquals(visibleHeight, decode(clip(activity)).outHeight);

        setPref("capture_range_key", "Ask");
        menu(activity, R.id.action_share);
        AlertDialog dialog = latestDialog();
        // With "Ask", the dialog offers two ranges and the second one is "Visible area"; item 1 is
        // picked below.
        assertEquals(2, dialog.getListView().getCount());
        assertEquals("Visible area", dialog.getListView().getItemAtPosition(1));
        // Cancelling the range dialog drops the share, so no insert follows.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, shadowOf(activity.getContentResolver()).getInsertStatements().size());

        // Emptied by hand because clip() would fail on the dialog before a file exists.
        emptySaveDir();
        menu(activity, R.id.action_clip);
        shadowOf(latestDialog().getListView()).performItemClick(1);
        idle();
        assertEquals(visibleHeight, decode(onlyFile()).outHeight);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nameLosesReservedCharactersAndIsCutWhenLong() {
        // Besides ":" and "/", the characters ? " | ' * are removed and "=" is kept, so
        // "/a?b=\"c|d'*" becomes "ab=cd".
        assertTrue(clip(loaded("https://example.org/a?b=\"c|d'*")).getName()
                .matches("httpsexample\\.orgab=cd\\(\\d{14}\\)\\.jpg"));

        // The page part is cut to 48 letters. That gives 16 for "httpsexample.org", 48, 16 for the
        // parentheses and digits, and 4 for ".jpg", which adds up to 84 characters.
        String name = clip(loaded("https://example.org/" + "a".repeat(100))).getName();
        assertEquals(84, name.length());
        assertTrue(name, name.matches("httpsexample\\.orga{48}\\(\\d{14}\\)\\.jpg"));
        assertTrue(ShadowToast.showedToast("The file name was too long and has been cut"));
    }

    @Test
    public void editedNameIsSavedOnOkAndNothingOnCancel() {
        // With name editing on, each clip first shows a dialog holding the proposed name.
        setPref("edit_filename", true);
        MainActivity activity = loaded("https://example.org/");

        menu(activity, R.id.action_clip);
        AlertDialog dialog = latestDialog();
        // An appcompat AlertDialog places a custom view inside this frame, so the name field is
        // its first child.
        FrameLayout custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        EditText input = (EditText) custom.getChildAt(0);
        assertTrue(input.getText().toString().matches(NAME + "\\.jpg"));
        input.setText("mine.jpg");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("mine.jpg", onlyFile().getName());

        // The folder is not emptied here, so the single mine.jpg proves that Cancel wrote nothing.
        menu(activity, R.id.action_clip);
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("mine.jpg", onlyFile().getName());
    }

    @Test
    public void formatPngKeepsTransparencyAtHighQualityButNotAtLow() {
        setPref("image_file_format_key", "PNG");
        MainActivity activity = loaded("https://example.org/");
        File file = clip(activity);
        assertTrue(file.getName().matches(NAME + "\\.png"));
        assertEquals("image/png", decode(file).outMimeType);
        // No page is drawn, so the corner pixel stays fully transparent in a high-quality PNG.
        assertEquals(0, android.graphics.Color.alpha(BitmapFactory.decodeFile(file.getPath()).getPixel(0, 0)));

        setPref("image_file_quality_key", "Low");
        file = clip(activity);
        // At Low quality the same corner reads alpha 255, so the image was saved without
        // transparency.
        assertEquals(255, android.graphics.Color.alpha(BitmapFactory.decodeFile(file.getPath()).getPixel(0, 0)));
    }
}
