// Stand-in for Material File Picker's FilePickerActivity, for this project's build and Robolectric
// runs: a toolbar and a DirectoryFragment of the external storage folder, filtered by ARG_FILTER (a
// Pattern or a CompositeFilter).
package com.nbsp.materialfilepicker.ui;

import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.nbsp.materialfilepicker.filter.CompositeFilter;
import com.nbsp.materialfilepicker.filter.PatternFilter;
import com.welrelio.reader.reader.R;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.Collections;
import java.util.regex.Pattern;

public class FilePickerActivity extends AppCompatActivity implements DirectoryFragment.FileClickListener {
    public static final String ARG_FILTER = "arg_filter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.efp_activity_filepicker);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        setTitle(startPath);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, DirectoryFragment.getInstance(startPath, filter()))
                    .commit();
        }
    }

    private CompositeFilter filter() {
        Serializable filter = getIntent().getSerializableExtra(ARG_FILTER);
        if (filter instanceof Pattern) {
            return new CompositeFilter(Collections.<FileFilter>singletonList(new PatternFilter((Pattern) filter, false)));
        }
        return (CompositeFilter) filter;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Empty in this stub, unlike Material File Picker, which opens a clicked folder, or returns a
     * clicked file's path as the result and finishes.
     */
    @Override
    public void onFileClicked(File clickedFile) {
    }
}
