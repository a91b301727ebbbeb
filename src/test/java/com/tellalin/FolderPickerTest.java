package com.tellalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tellalin.sdk.utils.FolderPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The folder picker lists the visible folders under external storage, walks into one,
 * creates a folder there (not one that exists), goes back up with Back and hands the chosen path
 * to its ExportListener.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderPickerTest {

    @Test
    public void walksCreatesGoesBackAndHandsOverTheChosenFolder() throws Exception {
        // The path is made canonical so the expected strings match the paths the picker shows.
        File root = Environment.getExternalStorageDirectory().getCanonicalFile();
        assertTrue(new File(root, "Music").mkdirs());
        assertTrue(new File(root, "backups").mkdirs());
        assertTrue(new File(root, ".hidden").mkdirs());
        // A dot-folder and a plain file are created. Neither should be listed.
        assertTrue(new File(root, "notes.txt").createNewFile());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> chosen = new ArrayList<String>();

        new FolderPicker(activity, new FolderPicker.ExportListener() {
            @Override
            public void onPathChosen(String path) {
                chosen.add(path);
            }
        }).showFolderPicker();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Folders are sorted ignoring case. A case-sensitive sort would put "Music" first.
        assertEquals(Arrays.asList("backups", "Music"), rows(picker));

        // Row 0 is "backups".
        shadowOf(picker).clickOnItem(0);
        // the custom title: the current path over the "Create Folder Here" button
        TextView pathLabel = (TextView) ((ViewGroup) shadowOf(picker).getCustomTitleView()).getChildAt(0);
        assertEquals(root + "/backups", pathLabel.getText().toString());

        createFolder(picker, "2024");
        assertTrue(new File(root, "backups/2024").isDirectory());
        // The newly created folder is entered at once.
        assertEquals(root + "/backups/2024", pathLabel.getText().toString());

        // Back goes up one level instead of closing the dialog.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(root + "/backups", pathLabel.getText().toString());
        assertEquals(Arrays.asList("2024"), rows(picker));
        // a name that exists already is not created again, and the picker stays where it is
        createFolder(picker, "2024");
        assertEquals(root + "/backups", pathLabel.getText().toString());

        // OK hands over the current path. idle() lets that be delivered to the listener.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals(Arrays.asList(root + "/backups"), chosen);
    }

    /**
     * "Create Folder Here", then the name typed into the dialog it opens, then OK.
     */
    private static void createFolder(AlertDialog picker, String name) {
        ((ViewGroup) shadowOf(picker).getCustomTitleView()).getChildAt(1).performClick();
        // The name dialog is the latest dialog shown.
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText(name);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    private static List<String> rows(AlertDialog dialog) {
        // Returns the adapter's items as strings, in list order.
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }
}
