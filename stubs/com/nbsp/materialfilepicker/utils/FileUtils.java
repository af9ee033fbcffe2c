// Stand-in for Material File Picker's FileUtils, for this project's build and Robolectric runs.
package com.nbsp.materialfilepicker.utils;

public class FileUtils {
    /** "/a/b" gives "/a"; a path of one segment gives "/". */
    public static String cutLastSegmentOfPath(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }
}
