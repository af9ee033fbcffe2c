// Stand-in for Material File Picker's PatternFilter, for this project's build and Robolectric runs:
// keeps files whose name matches the pattern, and folders when directoriesFilter is false.
package com.nbsp.materialfilepicker.filter;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.regex.Pattern;

public class PatternFilter implements FileFilter, Serializable {
    private final Pattern pattern;
    private final boolean directoriesFilter;

    public PatternFilter(Pattern pattern, boolean directoriesFilter) {
        this.pattern = pattern;
        this.directoriesFilter = directoriesFilter;
    }

    @Override
    public boolean accept(File file) {
        return (file.isDirectory() && !directoriesFilter) || pattern.matcher(file.getName()).matches();
    }
}
