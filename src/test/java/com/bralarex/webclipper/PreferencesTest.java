/*
 * Robolectric tests of the Settings screen. Settings is reached the way a user reaches it: the
 * main toolbar's item produces an intent, and that intent builds Preferences. Each preference is
 * found in the PreferenceFragment placed in content_frame, and its summary shows the value stored
 * under its key. The second test goes from Settings into DirectoryChooser and back, then clips a
 * page to check that the picked folder receives the file.
 */
package com.bralarex.webclipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Shares the default preferences that the activities read, so edits here reach the screens
     * under test.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Settings opened from the main menu, as a user opens it. */
    private static ActivityController<Preferences> openSettings() {
        MainActivity main = Start.launch().get();
        ClipTest.menu(main, R.id.action_settings);
        // The test checks that the menu targets Preferences, then builds Settings from that same
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Preferences.class, intent).setup();
    }

    private static Preference preference(Preferences settings, String key) {
        // Settings places its PreferenceFragment in content_frame; preferences are found in it by
        // key.
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame))
                .findPreference(key);
    }

    private static CharSequence summary(Preferences settings, String key) {
        return preference(settings, key).getSummary();
    }

    @Test
    public void settingsShowToolbarUpArrowAndEachValueAndFollowChanges() {
        Preferences settings = openSettings().get();

        assertEquals("Settings", ((Toolbar) settings.findViewById(R.id.pref_tool_bar)).getTitle());
        // The Up arrow is enabled in the action bar, and the parent named for Up is MainActivity.
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(settings).getComponent().getClassName());
        // Home is handled here and returns true rather than falling through.
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        assertEquals("Full page", summary(settings, "capture_range_key"));
        assertEquals("https://www.google.com/", summary(settings, "default_page_key"));
        assertEquals("Google", summary(settings, "search_engine_key"));
        assertEquals("JPEG", summary(settings, "image_file_format_key"));
        assertEquals("High", summary(settings, "image_file_quality_key"));
        // With nothing stored, the save location defaults to the shared Pictures folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
                summary(settings, "save_location"));
        assertEquals("Save with the page title and date", summary(settings, "edit_filename"));

        // The screen stays open while these values change, so the summaries have to follow each
        // edit. The stored "Ask", for example, shows as "Ask every time".
        prefs.edit().putString("capture_range_key", "Ask").putString("default_page_key", "https://example.org/")
                .putString("search_engine_key", "Bing").putString("image_file_format_key", "PNG")
                .putString("image_file_quality_key", "Medium").putString("save_location", "/sdcard/clips")
                .putBoolean("edit_filename", true).commit();
        assertEquals("Ask every time", summary(settings, "capture_range_key"));
        assertEquals("https://example.org/", summary(settings, "default_page_key"));
        assertEquals("Bing", summary(settings, "search_engine_key"));
        assertEquals("PNG", summary(settings, "image_file_format_key"));
        assertEquals("Medium", summary(settings, "image_file_quality_key"));
        assertEquals("/sdcard/clips", summary(settings, "save_location"));
        assertEquals("Edit the file name before saving", summary(settings, "edit_filename"));
    }

    @Test
    public void saveLocationIsPickedInDirectoryChooserShownOnReturnAndUsedByTheNextClip() {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "root");
        // The root holds a, a/deeper and b, so the chooser starts with the rows "..", "a" and "b".
        new File(root, "a/deeper").mkdirs();
        new File(root, "b").mkdirs();
        prefs.edit().putString("save_location", root.getAbsolutePath()).commit();
        ActivityController<Preferences> settings = openSettings();

        Preference saveLocation = preference(settings.get(), "save_location");
        // The click listener is invoked directly, as a tap would invoke it, and Settings should
        // start DirectoryChooser.
        saveLocation.getOnPreferenceClickListener().onPreferenceClick(saveLocation);
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(DirectoryChooser.class.getName(), intent.getComponent().getClassName());
        // Settings is paused while the chooser runs, so resume() can later show the path the
        // chooser saved.
        settings.pause();
        DirectoryChooser chooser = Robolectric.buildActivity(DirectoryChooser.class, intent).setup().get();
        TextView currentDir = chooser.findViewById(R.id.current_dir);
        ListView dirList = chooser.findViewById(R.id.dir_list);
        assertEquals(root.getAbsolutePath(), currentDir.getText().toString());
        assertEquals(3, dirList.getCount());

        // Row 1 opens a, then row 1 there opens deeper, which lists only "..".
        shadowOf(dirList).performItemClick(1);
        assertEquals(new File(root, "a").getAbsolutePath(), currentDir.getText().toString());
        shadowOf(dirList).performItemClick(1);
        assertEquals(1, dirList.getCount());
        // Two taps on ".." climb back to the root, where row 2 is b; Choose then saves b.
        shadowOf(dirList).performItemClick(0);
        shadowOf(dirList).performItemClick(0);
        assertEquals(root.getAbsolutePath(), currentDir.getText().toString());
        shadowOf(dirList).performItemClick(2);
        chooser.findViewById(R.id.choose_button).performClick();
        assertTrue(chooser.isFinishing());

        // On resume the save_location summary shows the picked folder.
        settings.resume();
        File picked = new File(root, "b");
        assertEquals(picked.getAbsolutePath(), summary(settings.get(), "save_location"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A clip taken now lands in the picked folder, which holds exactly that one file.
        ClipTest.menu(ClipTest.loaded("https://example.org/"), R.id.action_clip);
        assertEquals(1, picked.list().length);
    }
}
