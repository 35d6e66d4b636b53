package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for StorageChooser (not served): a dialog that lists a folder's sub-folders and files,
 * opens a sub-folder when chosen (".." goes up) and hands the chosen file's path to the listener.
 * The builder keeps the names its callers use; its three flags are the library's display options,
 * which this plain list has no use for.
 */
public class StorageChooser {

    public interface OnSelectListener {
        void onSelect(String path);
    }

    /** The listener under its other name. */
    public interface d {
        void a(String path);
    }

    public static class Builder {
        private Activity activity;
        private String type = "file";
        private String path = Environment.getExternalStorageDirectory().getPath();

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder a(Activity activity) {
            return withActivity(activity);
        }

        public Builder withFragmentManager(FragmentManager fragmentManager) {
            return this;
        }

        public Builder a(FragmentManager fragmentManager) {
            return withFragmentManager(fragmentManager);
        }

        public Builder a(boolean option) {
            return this;
        }

        public Builder b(boolean option) {
            return this;
        }

        public Builder c(boolean option) {
            return this;
        }

        /** What is chosen: "file" (a folder is opened), anything else picks the folder itself. */
        public Builder b(String type) {
            this.type = type;
            return this;
        }

        /** The folder shown first. */
        public Builder a(String path) {
            this.path = path;
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser(activity, type, path);
        }

        public StorageChooser a() {
            return build();
        }
    }

    private final Activity activity;
    private final String type;
    private final String startPath;
    private OnSelectListener listener;

    StorageChooser(Activity activity, String type, String startPath) {
        this.activity = activity;
        this.type = type;
        this.startPath = startPath;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void a(final d listener) {
        setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(String path) {
                listener.a(path);
            }
        });
    }

    public void show() {
        showFolder(new File(startPath));
    }

    public void a() {
        show();
    }

    /** The entries of a folder as listed: ".." first when it has a parent, then folders, then files, by name. */
    static List<File> entries(File folder) {
        List<File> entries = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) if (child.isDirectory()) entries.add(child);
            for (File child : children) if (!child.isDirectory()) entries.add(child);
        }
        return entries;
    }

    private void showFolder(final File folder) {
        final List<File> entries = entries(folder);
        final boolean up = folder.getParentFile() != null;
        List<String> names = new ArrayList<>();
        if (up) names.add("..");
        for (File entry : entries) names.add(entry.isDirectory() ? entry.getName() + "/" : entry.getName());
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(folder.getPath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (up && which == 0) {
                            showFolder(folder.getParentFile());
                            return;
                        }
                        File chosen = entries.get(up ? which - 1 : which);
                        if (chosen.isDirectory()) showFolder(chosen);
                        else if (listener != null) listener.onSelect(chosen.getAbsolutePath());
                    }
                });
        if (!"file".equals(type)) {
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) listener.onSelect(folder.getAbsolutePath());
                }
            });
        }
        dialog.show();
    }
}
