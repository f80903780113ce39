/*
 * Drives the saved-action screens against real files in the actions folder: MyActionActivity
 * counts them, and ShowActionActivity lists each file with its duration and offers rename, delete,
 * play and download. Each test writes its own files through writeActions, which ScreenTest deletes
 * afterwards. Rows are found by title through index and row, which rebuild them from the list's
 * adapter. Play and download go through connect, so the tests can read the RobotArm's positions
 * and groups.
 */
package com.garlelix.busserialarm;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garlelix.busserialarm.Activitys.AboutUsActivity;
import com.garlelix.busserialarm.Activitys.CreateActionActivity;
import com.garlelix.busserialarm.Activitys.MyActionActivity;
import com.garlelix.busserialarm.Activitys.ShowActionActivity;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MyActionTest extends ScreenTest {

    /**
     * Each action is its time, then six servo positions, as writeActions stores them; 62500 still
     * fits the two bytes per value.
     */
    private static final int[] FIRST = {62500, 100, 200, 300, 400, 500, 600};
    private static final int[] LAST = {62500, 110, 220, 330, 440, 550, 660};

    /** The position of the row that shows that file, or -1. */
    private static int index(Activity list, String name) {
        ListView files = list.findViewById(R.id.fileList);
        // Builds each row anew, with no view to recycle, and compares its title, so the result
        // follows the adapter's current data; the first match wins.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (name.equals(shown(files.getAdapter().getView(i, null, files), R.id.item_file_title))) {
                return i;
            }
        }
        return -1;
    }

    private static View row(Activity list, String name) {
        ListView files = list.findViewById(R.id.fileList);
        int i = index(list, name);
        return i < 0 ? null : files.getAdapter().getView(i, null, files);
    }

    private static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void rename(Activity list, String from, String to) {
        ListView files = list.findViewById(R.id.fileList);
        // Calls the long-click listener directly, as a long press on that row with no view and id
        // 0; typeAndConfirm then fills the dialog it opens.
        files.getOnItemLongClickListener().onItemLongClick(files, null, index(list, from), 0);
        typeAndConfirm(list, to);
    }

    @Test
    public void myActionGroupsCountsTheFilesAndOpensTheList() throws Exception {
        File folder = new File(ACTIONS);
        folder.mkdirs();
        // The folder need not be empty, so the shown number is checked relative to what it held
        // before.
        int before = folder.list().length;
        writeActions("test-one", FIRST);
        writeActions("test-two", FIRST, LAST);
        MyActionActivity my = start(MyActionActivity.class);
        assertEquals(String.valueOf(before + 2), shown(my.findViewById(R.id.created_action), R.id.file_nums));
        click(my, R.id.created_action);
        assertEquals(".Activitys.ShowActionActivity", nextScreen(my));
    }

    @Test
    public void theListShowsEachFileWithItsDurationAndSkipsShortOnes() throws Exception {
        writeActions("test-two", FIRST, LAST);
        writeActions("test-short");
        ShowActionActivity list = start(ShowActionActivity.class);
        // Two actions of 62500 ms each make 125000 ms, that is 125 s, shown as 02:05.
        assertEquals("Duration: 02:05", shown(row(list, "test-two"), R.id.item_file_content));
        // test-short holds only the 16-byte header with no actions, and the list leaves it out.
        assertEquals(null, row(list, "test-short"));
    }

    @Test
    public void aFolderThatCannotBeListedShowsNoFiles() throws Exception {
        File folder = new File(ACTIONS);
        File aside = new File(ACTIONS + "-aside");
        folder.mkdirs();
        assertTrue(folder.renameTo(aside));
        try {
            assertTrue(folder.createNewFile()); // a file where the folder should be: it exists but lists nothing
            ShowActionActivity list = start(ShowActionActivity.class);
            assertEquals(0, ((ListView) list.findViewById(R.id.fileList)).getAdapter().getCount());
        } finally {
            // Deleting the plain file first frees the path, so the folder can be renamed back for
            // later tests.
            folder.delete();
            aside.renameTo(folder);
        }
    }

    @Test
    public void renameChangesTheFileAndTheRowAndRefusesTakenNames() throws Exception {
        writeActions("test-a", FIRST);
        writeActions("test-b", FIRST);
        // Only registers test-c for removal after the test; no such file exists, so it is a free
        // name for the last rename.
        actionFile("test-c");
        ShowActionActivity list = start(ShowActionActivity.class);
        rename(list, "test-a", "test-a");
        assertEquals("The name is the same", toast());
        rename(list, "test-a", "test-b");
        assertEquals("A file with this name exists already", toast());
        assertNotNull(row(list, "test-a"));

        rename(list, "test-a", "test-c");
        assertEquals("Renamed", toast());
        assertFalse(new File(ACTIONS, "test-a").exists());
        // One action makes 16 + 14 = 30 bytes, so the renamed file still holds test-a's content.
        assertEquals(30, new File(ACTIONS, "test-c").length());
        assertNotNull(row(list, "test-c"));
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndTheRow() throws Exception {
        File file = writeActions("test-gone", FIRST);
        ShowActionActivity list = start(ShowActionActivity.class);
        row(list, "test-gone").findViewById(R.id.item_file_delete).performClick();
        // The delete button only opens a confirmation; the file goes once its positive button is
        // pressed.
        answer(list, DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertEquals(null, row(list, "test-gone"));
    }

    @Test
    public void playOpensCreateWithTheFileAndTheArmRunsIt() throws Exception {
        writeActions("test-play", new int[]{100, 100, 200, 300, 400, 500, 600}, new int[]{100, 110, 220, 330, 440, 550, 660});
        connect();
        ShowActionActivity list = start(ShowActionActivity.class);
        row(list, "test-play").findViewById(R.id.play_action).performClick();
        CreateActionActivity create = (CreateActionActivity) follow(list);
        // Row 1 of the create screen holds the file's second action; its first four characters are
        // left out of the comparison.
        assertEquals("110 220 330 440 550 660", CreateTest.row(create, 1).substring(4));
        waitForToast("Run finished");
        // The arm holds no groups here, so only move frames can set its positions, and they end as
        // the second action's.
        assertArrayEquals(new int[]{110, 220, 330, 440, 550, 660}, arm.positions);
    }

    @Test
    public void downloadOpensCreateWithTheFileAndTheGroupPicker() throws Exception {
        writeActions("test-down", new int[]{1000, 1, 2, 3, 4, 5, 6}, new int[]{900, 110, 220, 330, 440, 550, 660});
        connect();
        ShowActionActivity list = start(ShowActionActivity.class);
        row(list, "test-down").findViewById(R.id.download_action).performClick();
        CreateActionActivity create = (CreateActionActivity) follow(list);
        assertEquals("Action group loaded for download", toast());
        assertEquals(CreateTest.row(900, new int[]{110, 220, 330, 440, 550, 660}), CreateTest.row(create, 1));
        find(dialog(create).getWindow().getDecorView(), NumberPicker.class).setValue(4);
        answer(create, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Download succeeded");
        // The arm starts a group afresh on the action with index 0 and then adds each action, so
        // two entries mean both actions arrived.
        assertEquals(2, arm.groups.get(4).size());
    }

    @Test
    public void playAndDownloadNeedAConnection() throws Exception {
        // No connect() here, so both buttons only report the missing connection.
        writeActions("test-idle", FIRST);
        ShowActionActivity list = start(ShowActionActivity.class);
        row(list, "test-idle").findViewById(R.id.play_action).performClick();
        assertEquals("Not connected", toast());
        row(list, "test-idle").findViewById(R.id.download_action).performClick();
        assertEquals("Not connected", toast());
    }

    @Test
    public void aboutShowsItsLinks() {
        MyActionActivity my = start(MyActionActivity.class);
        click(my, R.id.aboutUs);
        AboutUsActivity about = (AboutUsActivity) follow(my);
        for (int id : new int[]{R.id.web_adress, R.id.forum_adress, R.id.online_store}) {
            TextView link = about.findViewById(id);
            // Each of the three texts must be clickable through LinkMovementMethod and hold
            // exactly one URLSpan.
            assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
            assertEquals(1, ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class).length);
        }
    }
}
