// Stand-in for Material File Picker's DirectoryFragment, for this project's build and Robolectric
// runs: lists a folder's entries (folders first, by name) that pass the filter; a click hands the
// file to the activity's FileClickListener.
package com.nbsp.materialfilepicker.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nbsp.materialfilepicker.filter.CompositeFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DirectoryFragment extends Fragment {
    private static final String ARG_FILE_PATH = "arg_file_path";
    private static final String ARG_FILTER = "arg_filter";

    public interface FileClickListener {
        void onFileClicked(File clickedFile);
    }

    public static DirectoryFragment getInstance(String path, CompositeFilter filter) {
        DirectoryFragment fragment = new DirectoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_PATH, path);
        args.putSerializable(ARG_FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        File directory = new File(getArguments().getString(ARG_FILE_PATH));
        CompositeFilter filter = (CompositeFilter) getArguments().getSerializable(ARG_FILTER);
        File[] listed = filter == null ? directory.listFiles() : directory.listFiles(filter);
        final List<File> files = new ArrayList<>(listed == null ? new ArrayList<>() : Arrays.asList(listed));
        files.sort(Comparator.comparing((File f) -> !f.isDirectory())
                .thenComparing(f -> f.getName().toLowerCase()));
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        // The library shows entries in a RecyclerView, with an icon for each file; this stub uses
        // a plain ListView of names instead and marks folders with a trailing slash.
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (getActivity() instanceof FileClickListener) {
                ((FileClickListener) getActivity()).onFileClicked(files.get(position));
            }
        });
        return list;
    }
}
