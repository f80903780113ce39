/*
 * Robolectric tests for the action-group editor. Rows are read from the arm stub's servo
 * positions, edited through the long-press menu, run, saved to a file and downloaded. Each test
 * checks the rows as rendered, the arm stub's state or the toasts shown.
 */
package com.garlelix.busserialarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garlelix.busserialarm.Activitys.CreateActionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateTest extends ScreenTest {

    /**
     * Two distinct sets of six servo positions, so rows read before and after a move by hand can
     * be told apart.
     */
    private static final int[] A = {100, 200, 300, 400, 600, 700};
    private static final int[] B = {150, 250, 350, 450, 650, 750};
    /**
     * Same order as row(int, int[]): time first, then the six angles.
     */
    private static final int[] ROW_VIEWS = {R.id.action_time, R.id.action_angle1, R.id.action_angle2,
            R.id.action_angle3, R.id.action_angle4, R.id.action_angle5, R.id.action_angle6};

    private static ListView rows(Activity screen) {
        return screen.findViewById(R.id.action_list);
    }

    /** Row i as shown: its time, then its six angles. */
    static String row(Activity screen, int i) {
        // The view comes straight from the adapter, so a row can be read without laying out the
        // list.
        View view = rows(screen).getAdapter().getView(i, null, rows(screen));
        StringBuilder shown = new StringBuilder();
        for (int id : ROW_VIEWS) {
            shown.append(((TextView) view.findViewById(id)).getText()).append(' ');
        }
        return shown.toString().trim();
    }

    static String row(int time, int[] angles) {
        // Builds the same space-separated form as row(Activity, int); time 1000 with A gives "1000
        // 100 200 300 400 600 700".
        StringBuilder shown = new StringBuilder().append(time);
        for (int angle : angles) {
            shown.append(' ').append(angle);
        }
        return shown.toString();
    }

    private void read(Activity screen) {
        int count = rows(screen).getCount();
        click(screen, R.id.read_action);
        // Reading is asynchronous; waiting for exactly one more row confirms the angle reply
        // became a row.
        waitFor(() -> rows(screen).getCount() == count + 1);
    }

    private void release(Activity screen) {
        click(screen, R.id.motor_off);
        answer(screen, DialogInterface.BUTTON_POSITIVE);
        // Confirms the release prompt and waits until the arm stub records that its servos were
        // released.
        waitFor(() -> arm.released);
    }

    private static void edit(Activity screen, int row, int item) {
        rows(screen).getOnItemLongClickListener().onItemLongClick(rows(screen), null, row, row);
        shadowOf(dialog(screen)).clickOnItem(item);
        // Runs posted main-thread work so the menu choice and its effects are visible before the
        // caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Connected, with two rows read from the arm: A, then B after a release and a move by hand. */
    private CreateActionActivity twoRows() {
        // Copying A into the stub's positions before connecting makes the first read return A.
        System.arraycopy(A, 0, arm.positions, 0, 6);
        connect();
        CreateActionActivity screen = start(CreateActionActivity.class);
        read(screen);
        release(screen);
        arm.moveByHand(B);
        read(screen);
        return screen;
    }

    @Test
    public void readingTwiceGivesTwoRowsOfTheArmsPositions() {
        CreateActionActivity screen = twoRows();
        // 1000 is the time a row gets when none was set.
        assertEquals(row(1000, A), row(screen, 0));
        assertEquals(row(1000, B), row(screen, 1));
    }

    @Test
    public void theTimeSetIsTheTimeOfTheNextRow() {
        connect();
        CreateActionActivity screen = start(CreateActionActivity.class);
        click(screen, R.id.time_edit);
        typeAndConfirm(screen, "700");
        assertEquals("700", ((TextView) screen.findViewById(R.id.time_edit)).getText().toString());
        read(screen);
        // The typed time shows in the field and is used for the next row read instead of 1000.
        assertEquals(row(700, arm.positions), row(screen, 0));
    }

    @Test
    public void aTapOnARowMovesTheArmThere() {
        CreateActionActivity screen = twoRows();
        // Row A is tapped while the arm is at B; waiting on the first servo and then comparing all
        // six shows the arm was driven back to A.
        rows(screen).performItemClick(null, 0, 0);
        waitFor(() -> arm.positions[0] == A[0]);
        assertArrayEquals(A, arm.positions);
    }

    @Test
    public void modifyRereadsARowAfterARelease() {
        connect();
        CreateActionActivity screen = start(CreateActionActivity.class);
        read(screen);
        edit(screen, 0, CreateActionActivity.MODIFY);
        // The first confirm releases the servos so the arm can be moved by hand; the second
        // rereads and replaces the row instead of adding one.
        answer(screen, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> arm.released);
        arm.moveByHand(B);
        answer(screen, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Action modified");
        assertEquals(1, rows(screen).getCount());
        assertEquals(row(1000, B), row(screen, 0));
    }

    @Test
    public void copyPasteChangeTimeAndDeleteChangeTheRows() {
        CreateActionActivity screen = twoRows();
        edit(screen, 0, CreateActionActivity.COPY);
        // Pasting onto row 1 overwrites B with a copy of row 0, time included, rather than
        // inserting a row.
        edit(screen, 1, CreateActionActivity.PASTE);
        assertEquals(row(1000, A), row(screen, 1));
        edit(screen, 0, CreateActionActivity.CHANGETIME);
        typeAndConfirm(screen, "300");
        assertEquals(row(300, A), row(screen, 0));
        // Deleting row 1 leaves only the time-300 row.
        edit(screen, 1, CreateActionActivity.DELETE);
        assertEquals(1, rows(screen).getCount());
        assertEquals("Deleted", toast());
    }

    @Test
    public void runOnlineMovesTheArmThroughTheRows() {
        CreateActionActivity screen = twoRows();
        edit(screen, 0, CreateActionActivity.CHANGETIME);
        // Short times keep the run brief; the button reads Stop while running and Run again after
        // the finish toast, with the arm left at the last row's positions.
        typeAndConfirm(screen, "100");
        edit(screen, 1, CreateActionActivity.CHANGETIME);
        typeAndConfirm(screen, "100");
        click(screen, R.id.run_online);
        assertEquals("Stop", ((TextView) screen.findViewById(R.id.run_online)).getText().toString());
        waitFor(() -> arm.positions[0] == A[0]);
        waitForToast("Run finished");
        assertArrayEquals(B, arm.positions);
        assertEquals("Run", ((TextView) screen.findViewById(R.id.run_online)).getText().toString());
    }

    @Test
    public void aSavedFileReadsBackTheSame() {
        CreateActionActivity screen = twoRows();
        click(screen, R.id.button_forward);
        actionFile("test-saved");
        typeAndConfirm(screen, "test-saved");
        assertEquals("Action group saved", toast());

        Intent open = new Intent().putExtra("downloadActions", 1).putExtra("filename", "test-saved");
        // Reopens the editor with extras that name the saved file, and its rows must render
        // exactly as before saving.
        CreateActionActivity reopened = Robolectric.buildActivity(CreateActionActivity.class, open).setup().get();
        assertEquals(2, rows(reopened).getCount());
        assertEquals(row(screen, 0), row(reopened, 0));
        assertEquals(row(screen, 1), row(reopened, 1));
    }

    @Test
    public void downloadSendsEveryRowToThePickedGroup() {
        CreateActionActivity screen = twoRows();
        click(screen, R.id.button_download);
        // Picks group 2 on the number picker before confirming the download dialog.
        find(dialog(screen).getWindow().getDecorView(), NumberPicker.class).setValue(2);
        answer(screen, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Download succeeded");
        List<int[]> group = arm.groups.get(2);
        assertEquals(2, group.size());
        // Each stored action in the stub is a time followed by six angles, so it is split to reuse
        // row(int, int[]).
        assertEquals(row(screen, 0), row(group.get(0)[0], java.util.Arrays.copyOfRange(group.get(0), 1, 7)));
        assertEquals(row(screen, 1), row(group.get(1)[0], java.util.Arrays.copyOfRange(group.get(1), 1, 7)));
    }

    @Test
    public void eachActionOfADownloadHasItsOwnRetries() {
        CreateActionActivity screen = twoRows();
        // Keeping the arm silent for more resends than one shared budget would allow shows that
        // the retry count restarts for each action, since the second action still succeeds after
        // its own unanswered resends.
        arm.silent = true;
        int first = arm.frames;
        click(screen, R.id.button_download);
        answer(screen, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> arm.frames >= first + 12); // the first action, unanswered eleven times
        arm.silent = false;
        int answered = arm.frames;
        // One answered frame lets the first action complete and the download move on to the
        // second.
        waitFor(() -> arm.frames > answered);
        arm.silent = true;
        int second = arm.frames;
        waitFor(() -> arm.frames >= second + 10); // the second, unanswered nine more times
        arm.silent = false;
        waitForToast("Download succeeded");
    }

    @Test
    public void withoutRowsOrConnectionNothingIsSavedSentOrRead() {
        // Without rows saving is refused, and without a connection download and read are refused
        // before anything is sent; once connected, download still needs rows.
        CreateActionActivity screen = start(CreateActionActivity.class);
        click(screen, R.id.button_forward);
        assertEquals("Add actions first", toast());
        click(screen, R.id.button_download);
        assertEquals("Not connected", toast());
        click(screen, R.id.read_action);
        assertEquals("Send failed: not connected", toast());

        connect();
        screen = start(CreateActionActivity.class);
        click(screen, R.id.button_download);
        assertEquals("Add actions first", toast());
    }

    @Test
    public void aNameIsRequiredAndAnExistingOneIsRefused() throws Exception {
        writeActions("test-existing", new int[]{1000, 1, 2, 3, 4, 5, 6});
        CreateActionActivity screen = twoRows();
        click(screen, R.id.button_forward);
        // A blank name keeps the dialog open with a prompt; an existing name is refused, and the
        // file written at the start keeps its length of 30 bytes.
        typeAndConfirm(screen, " ");
        assertEquals("Enter a name", toast());
        assertTrue(dialog(screen).isShowing());
        typeAndConfirm(screen, "test-existing");
        assertEquals("A file with this name exists already", toast());
        assertEquals(30, actionFile("test-existing").length());
    }

    @Test
    public void backWithUnsavedRowsAsksToSave() {
        CreateActionActivity screen = twoRows();
        screen.onBackPressed();
        AlertDialog asked = dialog(screen);
        assertEquals("Save the action group before leaving?", shadowOf(asked).getMessage().toString());
        answer(screen, DialogInterface.BUTTON_NEGATIVE);
        // Declining to save leaves for the main screen.
        assertEquals(".Activitys.MainActivity", nextScreen(screen));
    }
}
