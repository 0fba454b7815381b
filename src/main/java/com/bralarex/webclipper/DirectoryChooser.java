/*
 * Lists the subfolders of one folder, adds a ".." entry when a parent exists, and lets a tap
 * either go up a level or open that subfolder. showDir is the only method that changes
 * mCurrentDir, the path label and the list. onCreate calls it for the first folder, and the list
 * click handler calls it for each later one. The choose button writes whatever mCurrentDir holds
 * at that moment, then ends the activity.
 */
package com.bralarex.webclipper;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Moves through folders from the one handed in as PrefsFragment.START_DIR and stores the folder
 * shown, when picked, under that same preference key; Settings rereads it on return.
 */
public class DirectoryChooser extends AppCompatActivity {

    /**
     * The marker row for going up a level. java.io.File.listFiles never returns "." or "..", so no
     * real subfolder row can clash with it.
     */
    private static final String PARENT_DIR = "..";

    /**
     * Holds the folder on screen. Child names from the list are resolved against it, and the
     * choose button saves it.
     */
    private File mCurrentDir;
    private TextView mDirText;
    private ArrayAdapter<String> mDirAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.directory_chooser);

        mDirText = findViewById(R.id.current_dir);
        mDirAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView dirList = findViewById(R.id.dir_list);
        dirList.setAdapter(mDirAdapter);
        dirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = mDirAdapter.getItem(position);
                if (name.equals(PARENT_DIR)) {
                    // This cannot be null: showDir adds the ".." row only when the folder has a
                    // parent, so the top folder offers no way up.
                    showDir(mCurrentDir.getParentFile());
                } else {
                    showDir(new File(mCurrentDir, name));
                }
            }
        });

        Button chooseBtn = findViewById(R.id.choose_button);
        chooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // Settings sees the new path as soon as it resumes.
                PreferenceManager.getDefaultSharedPreferences(DirectoryChooser.this).edit()
                        .putString(Preferences.PrefsFragment.START_DIR, mCurrentDir.getAbsolutePath())
                        .apply();
                finish();
            }
        });

        // The intent must carry this extra. new File((String) null) throws a NullPointerException.
        showDir(new File(getIntent().getStringExtra(Preferences.PrefsFragment.START_DIR)));
    }

    private void showDir(File dir) {
        mCurrentDir = dir;
        mDirText.setText(dir.getAbsolutePath());
        // Empties the old rows first, so each folder shows only its own entries.
        mDirAdapter.clear();
        if (dir.getParentFile() != null) {
            mDirAdapter.add(PARENT_DIR);
        }
        // listFiles returns null when the folder cannot be listed. The list then holds at most the
        // ".." row.
        File[] subDirs = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (subDirs != null) {
            // File ordering compares whole paths, but they share one parent, so this sorts by
            // name: a root holding b and a lists "..", "a", "b".
            Arrays.sort(subDirs);
            for (File subDir : subDirs) {
                mDirAdapter.add(subDir.getName());
            }
        }
    }
}
