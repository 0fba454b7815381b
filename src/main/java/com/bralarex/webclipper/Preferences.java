/*
 * Provides the app's settings screen. The activity sets up a toolbar with an up arrow and places a
 * PreferenceFragment, built from an XML resource, into its content frame. The fragment shows each
 * setting's current value as that setting's summary. It refreshes every shown setting in onResume.
 * While it is in the foreground, it refreshes single settings through a shared-preference
 * listener, which is registered in onResume and removed in onPause. Tapping the save location
 * opens DirectoryChooser and passes it the path currently shown.
 */
package com.bralarex.webclipper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

public class Preferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pref_with_toolbar);

        Toolbar toolbar = findViewById(R.id.pref_tool_bar);
        toolbar.setTitle(R.string.action_settings);
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because setSupportActionBar was just called. The up
        // arrow it enables arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // replace puts a new PrefsFragment into content_frame and removes any fragment already
        // there. Without it, content_frame would not show the settings at all.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new PrefsFragment())
                .commit();
    }

    public static class PrefsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * This one string is both the key of the save location preference and the extra name under
         * which DirectoryChooser gets its starting path.
         */
        public static final String START_DIR = "save_location";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

            // The preferences XML must define a preference with this key. Otherwise findPreference
            // returns null and the next call throws.
            final Preference saveLocation = findPreference(START_DIR);

            saveLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity().getBaseContext(), DirectoryChooser.class);
                    // A click can only come after onResume. By then the summary holds the stored
                    // path, or the Pictures directory default, so getSummary has a value to pass
                    // on.
                    intent.putExtra(START_DIR, saveLocation.getSummary().toString());
                    startActivity(intent);

                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // Changes made while the fragment was paused reach no listener. The reads below bring
            // every summary up to date before it is shown.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            String capture_range = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("capture_range_key", "Full");

            // The stored values are fixed tokens that map to localized strings. For example,
            // "Visible" shows range_visible. A value that matches none of the tokens leaves the
            // summary from the XML unchanged.
            if (capture_range.equals("Full")) {
                findPreference("capture_range_key").setSummary(getResources().getString(R.string.range_full));
            } else if (capture_range.equals("Visible")) {
                findPreference("capture_range_key").setSummary(getResources().getString(R.string.range_visible));
            } else if (capture_range.equals("Ask")) {
                findPreference("capture_range_key").setSummary(getResources().getString(R.string.range_ask));
            }

            // These three settings show their stored text directly. The defaults here must match
            // those in onSharedPreferenceChanged, or the two paths would show different text.
            findPreference("default_page_key").setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("default_page_key", "https://www.google.com/"));

            findPreference("search_engine_key").setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("search_engine_key", "Google"));

            findPreference("image_file_format_key").setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("image_file_format_key", "JPEG"));

            // The quality tokens are mapped to strings in the same way as the capture range.
            // "Medium", for example, shows medium_quality.
            String image_file_quality = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("image_file_quality_key", "High");

            if (image_file_quality.equals("High")) {
                findPreference("image_file_quality_key").setSummary(getResources().getString(R.string.high_quality));
            } else if (image_file_quality.equals("Medium")) {
                findPreference("image_file_quality_key").setSummary(getResources().getString(R.string.medium_quality));
            } else if (image_file_quality.equals("Low")) {
                findPreference("image_file_quality_key").setSummary(getResources().getString(R.string.low_quality));
            }

            // When nothing is stored yet, the summary shows the absolute path of the shared public
            // Pictures directory.
            findPreference("save_location").setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("save_location", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()));

            boolean edit_filename = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean("edit_filename", false);

            // The boolean picks one of two fixed summary resources. It does not show the value
            // itself.
            if (edit_filename) {
                findPreference("edit_filename").setSummary(R.string.edit_filename_summary);
            } else {
                findPreference("edit_filename").setSummary(R.string.not_edit_filename_summary);
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // After this, changes no longer reach the listener, so it does not update preferences
            // while the fragment is in the background.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Each key runs the same mapping that onResume uses, so a change to one place must be
            // copied to the other. Keys not listed here are ignored.
            if (key.equals("capture_range_key")) {
                String capture_range = sharedPreferences.getString(key, "Full");

                if (capture_range.equals("Full")) {
                    findPreference(key).setSummary(getResources().getString(R.string.range_full));
                } else if (capture_range.equals("Visible")) {
                    findPreference(key).setSummary(getResources().getString(R.string.range_visible));
                } else if (capture_range.equals("Ask")) {
                    findPreference(key).setSummary(getResources().getString(R.string.range_ask));
                }
            } else if (key.equals("default_page_key")) {
                // The default is used only when the key has been removed. A removal also triggers
                // this listener.
                findPreference(key).setSummary(sharedPreferences.getString(key, "https://www.google.com/"));
            } else if (key.equals("search_engine_key")) {
                findPreference(key).setSummary(sharedPreferences.getString(key, "Google"));
            } else if (key.equals("image_file_format_key")) {
                findPreference(key).setSummary(sharedPreferences.getString(key, "JPEG"));
            } else if (key.equals("image_file_quality_key")) {
                String image_file_quality = sharedPreferences.getString(key, "High");

                if (image_file_quality.equals("High")) {
                    findPreference(key).setSummary(getResources().getString(R.string.high_quality));
                } else if (image_file_quality.equals("Medium")) {
                    findPreference(key).setSummary(getResources().getString(R.string.medium_quality));
                } else if (image_file_quality.equals("Low")) {
                    findPreference(key).setSummary(getResources().getString(R.string.low_quality));
                }
            } else if (key.equals("save_location")) {
                // This is reached when the save location is written while this screen is in the
                // foreground.
                findPreference(key).setSummary(sharedPreferences.getString(key, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()));
            } else if (key.equals("edit_filename")) {
                boolean edit_filename = sharedPreferences.getBoolean(key, false);
                if (edit_filename) {
                    findPreference(key).setSummary(R.string.edit_filename_summary);
                } else {
                    findPreference(key).setSummary(R.string.not_edit_filename_summary);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preferences, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;
        switch (id) {
            case android.R.id.home:
                // This returns to the parent activity declared for this activity in the manifest,
                // bringing it to the front of the current task.
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                // Any other item is passed to the superclass, and its result is returned
                // unchanged.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
