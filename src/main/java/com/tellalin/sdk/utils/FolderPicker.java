/*
 * Shows a modal dialog for browsing the directories under external storage and hands the chosen
 * directory to an ExportListener. showFolderPicker resolves the canonical root, lists its
 * subdirectories into the shared items list, and calls buildDialog, which creates the pathLabel
 * and listAdapter fields. Tapping an entry, creating a folder or pressing Back changes currentPath
 * and then calls refreshList, which refills items in place and relabels the title.
 * showFolderPicker must run before any refresh, because items, pathLabel and listAdapter are only
 * assigned along its path.
 */
package com.tellalin.sdk.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalin.sdk.debugging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderPicker {
    private final Context context;
    private final ExportListener listener;
    private TextView pathLabel;
    private ArrayAdapter<String> listAdapter;
    /**
     * Absolute path of the directory on screen; it grows by "/" plus a name when going down and
     * shrinks through File.getParent when going up.
     */
    private String currentPath;
    /**
     * Lower bound for Back navigation; compared by string equality with currentPath, so both must
     * be built from the same canonical prefix.
     */
    private String rootPath;
    /**
     * The adapter is created from this same list object, so refreshList clears and refills it
     * rather than assigning a new list.
     */
    private List<String> items;

    public FolderPicker(final Context context, final ExportListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Puts the path label and a folder-creation button into a custom title, and shows the
     * directory names as single-choice items with nothing preselected (-1). setCancelable(false)
     * means Back and outside taps do not dismiss the dialog; it closes through its buttons.
     */
    private AlertDialog.Builder buildDialog(String title, List<String> items, DialogInterface.OnClickListener onClickListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathLabel = new TextView(context);
        pathLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pathLabel.setTextAppearance(context, android.R.style.TextAppearance_Large);
        pathLabel.setTextColor(Color.BLUE);
        pathLabel.setGravity(Gravity.CENTER);
        pathLabel.setText(title);

        final Button newDirButton = new Button(context);
        newDirButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        newDirButton.setText("Create Folder Here");
        newDirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = new EditText(context);
                new AlertDialog.Builder(context).
                        setTitle("New Folder Name")
                        .setView(editText).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final String newFolderName = editText.getText().toString();
                        // createFolder returns false when the target already exists, so an
                        // existing name, or an empty name that resolves to currentPath itself, is
                        // logged as a failure and the view stays where it is. On success the
                        // picker moves into the new folder.
                        if (createFolder(currentPath + "/" + newFolderName)) {
                            currentPath = currentPath + "/" + newFolderName;
                            refreshList();
                        } else {
                            Logger.e("Failed to create '" + newFolderName + "' folder");
                        }
                    }
                }).setNegativeButton("Cancel", null).show();
            }
        });

        layout.addView(pathLabel);
        layout.addView(newDirButton);
        builder.setCustomTitle(layout);
        listAdapter = createAdapter(items);
        builder.setSingleChoiceItems(listAdapter, -1, onClickListener);
        builder.setCancelable(false);
        return builder;
    }

    private ArrayAdapter<String> createAdapter(List<String> items) {
        // The rows use the platform select_dialog_item layout; getView lets the row height follow
        // its content and turns off ellipsizing, so long folder names are not cut off with an
        // ellipsis.
        return new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    textView.setEllipsize(null);
                }
                return view;
            }
        };
    }

    private boolean createFolder(String folderPath) {
        File folder = new File(folderPath);
        // Existence is checked first, so an existing folder yields false without calling mkdir.
        // mkdir makes only the last path segment, which works here because the parent is the
        // directory currently listed.
        return !folder.exists() && folder.mkdir();
    }

    /**
     * Returns bare names, not full paths, of non-hidden subdirectories, sorted without regard to
     * case. A missing path or a plain file gives an empty list; an exception is logged, and the
     * names gathered before it are still sorted and returned.
     */
    private List<String> listDirectories(String folderPath) {
        List<String> dirs = new ArrayList<String>();
        try {
            File dir = new File(folderPath);
            if (!dir.exists() || !dir.isDirectory()) {
                return dirs;
            }
            File[] list = dir.listFiles();
            for (File listFile : list) {
                if (listFile.isDirectory() && !listFile.isHidden()) {
                    dirs.add(listFile.getName());
                }
            }
        } catch (Exception e) {
            Logger.e("Exception in getting files while exporting log ");
            Logger.printStackTrace(e);
        }
        // compare casts both items to String and delegates, so "alpha", "Beta", "cam" sort in that
        // order whatever their case.
        Collections.sort(dirs, new Comparator() {
            public int compareNames(String string, String string2) {
                return string.compareToIgnoreCase(string2);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareNames((String) o1, (String) o2);
            }
        });
        return dirs;
    }

    private void refreshList() {
        items.clear();
        items.addAll(listDirectories(currentPath));
        pathLabel.setText(currentPath);
        listAdapter.notifyDataSetChanged();
    }

    public void showFolderPicker() {
        // The canonical form resolves symbolic links; every later currentPath is derived from this
        // string, which keeps the equality test in the Back handler consistent. Failure to resolve
        // aborts without showing anything.
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            rootPath = new File(rootPath).getCanonicalPath();
        } catch (IOException e) {
            Logger.e("Could not find sdcard directory");
            return;
        }
        currentPath = rootPath;
        items = listDirectories(rootPath);
        AlertDialog.Builder dirsDialog = buildDialog(rootPath, items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The name comes from the adapter at the tapped position. A single-choice click
                // does not dismiss the dialog, so browsing continues in the subfolder.
                String newDir = String.valueOf(((AlertDialog) dialog).getListView().getAdapter().getItem(which));
                currentPath = currentPath + "/" + newDir;
                refreshList();
            }
        });
        // Reports currentPath as it stands when the button is pressed; with no listener the choice
        // is dropped.
        dirsDialog.setPositiveButton("Export Here", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onPathChosen(currentPath);
                }
            }
        }).setNegativeButton("Cancel", null);
        final AlertDialog dialog = dirsDialog.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Back moves up one folder until the root folder is reached
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!currentPath.equals(rootPath)) {
                        currentPath = new File(currentPath).getParent();
                        refreshList();
                        return true;
                    }
                }
                return handled;
            }
        });
        dialog.show();
    }

    /**
     * Receives the absolute path of the folder chosen with Export Here.
     */
    public interface ExportListener {
        void onPathChosen(String path);
    }
}
