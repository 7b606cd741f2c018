package top.facey.app.configurations;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the pictures of a folder of public external storage.
 */
public class Utils {
    private static final String[] EXTENSIONS = {"jpg", "jpeg", "png", "gif"};

    private Context mContext;

    public Utils(Context context) {
        mContext = context;
    }

    /**
     * The picture files (jpg, jpeg, png, gif) in directory under the public externalDirectory,
     * newest first; empty when the folder does not exist.
     */
    public ArrayList<File> getFiles(String externalDirectory, String directory) {
        ArrayList<File> files = new ArrayList<>();
        // listFiles gives null when the folder is missing or is not a directory.
        File[] children = new File(Environment.getExternalStoragePublicDirectory(externalDirectory), directory).listFiles();
        if (children == null) {
            return files;
        }
        for (File child : children) {
            // Lower-cased so that IMG.JPG matches too.
            String name = child.getName().toLowerCase();
            // A name without a dot yields the whole name, so "photo" is skipped.
            String extension = name.substring(name.lastIndexOf('.') + 1);
            if (child.isFile() && Arrays.asList(EXTENSIONS).contains(extension)) {
                files.add(child);
            }
        }
        // Newest first; names carry a timestamp, so they order files written in the same instant.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                // Equal times fall back to reverse name order, so the result does not depend on
                // the order listFiles returns.
                return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
            }
        });
        return files;
    }
}
