// Stand-in for the android-file-chooser library (com.obsez.android.lib.filechooser), which no
// registry here serves: a dialog that lists a folder's sub-folders and the files whose names end
// with one of the filter's extensions, goes into a folder (or up with "..") when one is tapped, and
// hands a tapped file's path to the chosen-file listener.
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ChooserDialog {
    private static final String UP = "..";

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private Context context;
    private boolean dirOnly;
    private boolean allowHidden;
    private String[] suffixes = new String[0];
    private File currentDir;
    private int iconId;
    private Result result;
    private AlertDialog dialog;
    private final List<File> entries = new ArrayList<>();

    public ChooserDialog with(Context context) {
        this.context = context;
        return this;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... suffixes) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        this.suffixes = suffixes == null ? new String[0] : suffixes;
        return this;
    }

    /** A null or missing start path starts at the shared storage folder. */
    public ChooserDialog withStartFile(String startFile) {
        File start = startFile == null ? null : new File(startFile);
        if (start != null && start.isFile()) {
            start = start.getParentFile();
        }
        this.currentDir = start != null && start.isDirectory() ? start : Environment.getExternalStorageDirectory();
        return this;
    }

    public ChooserDialog withIcon(int iconId) {
        this.iconId = iconId;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    public ChooserDialog build() {
        if (currentDir == null) {
            withStartFile(null);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(currentDir.getAbsolutePath())
                .setItems(listEntries(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onEntryClick(which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        dialog = builder.create();
        return this;
    }

    public ChooserDialog show() {
        if (dialog == null) {
            build();
        }
        dialog.show();
        return this;
    }

    /** The names shown, in the order of entries: "..", then folders, then matching files. */
    private String[] listEntries() {
        entries.clear();
        File parent = currentDir.getParentFile();
        if (parent != null) {
            entries.add(parent);
        }
        File[] found = currentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (!allowHidden && f.isHidden()) {
                    return false;
                }
                return f.isDirectory() || (!dirOnly && matchesSuffix(f.getName()));
            }
        });
        List<File> dirs = new ArrayList<>();
        List<File> files = new ArrayList<>();
        if (found != null) {
            for (File f : found) {
                (f.isDirectory() ? dirs : files).add(f);
            }
        }
        Collections.sort(dirs);
        Collections.sort(files);
        entries.addAll(dirs);
        entries.addAll(files);

        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            File f = entries.get(i);
            names[i] = (parent != null && i == 0) ? UP : f.isDirectory() ? f.getName() + "/" : f.getName();
        }
        return names;
    }

    private boolean matchesSuffix(String name) {
        if (suffixes.length == 0) {
            return true;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String suffix : suffixes) {
            if (lower.endsWith("." + suffix.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private void onEntryClick(int which) {
        File chosen = entries.get(which);
        if (chosen.isDirectory()) {
            // a folder opens in a new list in place of this one
            currentDir = chosen;
            build();
            show();
        } else if (result != null) {
            result.onChoosePath(chosen.getAbsolutePath(), chosen);
        }
    }
}
