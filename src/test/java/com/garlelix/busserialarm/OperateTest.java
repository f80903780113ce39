/*
 * Drives OperateActivity on a connected RobotArm. Entering reads the six servo angles, a seek bar
 * held off its centre keeps moving its servo until release, reset sends all servos to 500 and
 * stops the group, and the self-define dialog starts a stored group. Without a connection or an
 * answer, only a toast appears.
 */
package com.garlelix.busserialarm;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlelix.busserialarm.Activitys.OperateActivity;
import com.garlelix.busserialarm.widget.VerticalSeekBar;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class OperateTest extends ScreenTest {

    /**
     * Index i is servo i + 1, matching RobotArm.positions.
     */
    private static final int[] SERVO_VALUES = {R.id.serv01Angel, R.id.serv02Angel, R.id.serv03Angel,
            R.id.serv04Angel, R.id.serv05Angel, R.id.serv06Angel};

    private static String shown(OperateActivity screen, int servo) {
        return ((TextView) screen.findViewById(SERVO_VALUES[servo])).getText().toString();
    }

    private OperateActivity connectedOperate() {
        connect();
        OperateActivity screen = start(OperateActivity.class);
        // The screen reads the angles on entry; this toast marks the read answered, so tests start
        // from the arm's state.
        waitForToast("Servo angles read");
        return screen;
    }

    @Test
    public void enteringReadsTheArmsSixAngles() {
        System.arraycopy(new int[]{100, 200, 300, 400, 600, 700}, 0, arm.positions, 0, 6);
        OperateActivity screen = connectedOperate();
        for (int i = 0; i < 6; i++) {
            assertEquals(String.valueOf(arm.positions[i]), shown(screen, i));
        }
    }

    @Test
    public void holdingASeekBarOffCentreMovesThatServoUntilReleased() {
        OperateActivity screen = connectedOperate();
        SeekBar third = screen.findViewById(R.id.seekbar3);
        // Progress 12 lies above the centre of 8 that the bar returns to on release, so the third
        // servo's angle rises from 500.
        third.setProgress(12);
        waitFor(() -> arm.positions[2] >= 530 && shown(screen, 2).equals(String.valueOf(arm.positions[2])));
        // Calls the listener as the end of a drag, since setProgress alone does not end one.
        shadowOf(third).getOnSeekBarChangeListener().onStopTrackingTouch(third);
        assertEquals(8, third.getProgress());
        // After a first 200 ms for moves already in flight, two equal readings 200 ms apart show
        // the movement has stopped.
        pause(200);
        int stopped = arm.positions[2];
        pause(200);
        assertEquals(stopped, arm.positions[2]);
        assertEquals(String.valueOf(stopped), shown(screen, 2));
        // Servo 1 was never touched.
        assertEquals(500, arm.positions[0]);

        // the first servo's bar is vertical: its top is the end that lowers the angle
        VerticalSeekBar first = screen.findViewById(R.id.seekbar1);
        long now = SystemClock.uptimeMillis();
        // A press at y = 0 puts the vertical bar's thumb at its top, lowering the first servo's
        // angle below 500.
        first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 0, 0));
        waitFor(() -> arm.positions[0] <= 470);
        first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 0, 0));
        assertEquals(8, first.getProgress());
    }

    @Test
    public void resetBringsAllSixTo500AndStopsTheGroup() {
        System.arraycopy(new int[]{100, 200, 300, 400, 600, 700}, 0, arm.positions, 0, 6);
        arm.runningGroup = 2;
        OperateActivity screen = connectedOperate();
        click(screen, R.id.stop_btn);
        waitFor(() -> Arrays.equals(new int[]{500, 500, 500, 500, 500, 500}, arm.positions));
        // The stop frame clears the running group in the arm.
        assertEquals(-1, arm.runningGroup);
        assertEquals("500", shown(screen, 5));
    }

    @Test
    public void aGroupPickedInTheSelfDefineDialogRunsOnTheArm() {
        arm.groups.put(3, Collections.singletonList(new int[]{1000, 110, 220, 330, 440, 550, 660}));
        OperateActivity screen = connectedOperate();
        click(screen, R.id.seftdefine_btn);
        find(dialog(screen).getWindow().getDecorView(), NumberPicker.class).setValue(3);
        answer(screen, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> arm.runningGroup == 3);
        // Running group 3 copies its only action's positions into the arm, leaving out the time
        // 1000.
        assertArrayEquals(new int[]{110, 220, 330, 440, 550, 660}, arm.positions);
    }

    @Test
    public void notConnectedResetOnlyWarns() {
        OperateActivity screen = start(OperateActivity.class);
        click(screen, R.id.stop_btn);
        assertEquals("Not connected", toast());
    }

    @Test
    public void noAnswerToTheReadTimesOut() {
        // The arm then sends no reply, so the read on entry never completes.
        arm.silent = true;
        connect();
        start(OperateActivity.class);
        waitForToast("Reading the servo angles timed out");
    }
}
