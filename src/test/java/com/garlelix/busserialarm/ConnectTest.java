/*
 * Robolectric tests for finding and connecting to the simulated arm. They drive the Bluetooth
 * screen by clicks, let the arm stub advertise and tap its list row. They then check toasts,
 * BLEManager's connected state and the shadow Bluetooth adapter, device and GATT objects.
 */
package com.garlelix.busserialarm;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelix.busserialarm.Activitys.BluetoothActivity;
import com.garlelix.busserialarm.Activitys.MainActivity;
import com.garlelix.busserialarm.Activitys.OperateActivity;
import com.garlelix.busserialarm.connect.BLEManager;
import com.garlelix.busserialarm.stubs.RobotArm;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends ScreenTest {

    private static ListView devices(Activity screen) {
        ListView list = screen.findViewById(R.id.device_list);
        // ListView creates row views only during layout, so the list is measured and laid out at
        // 480 x 800 before getChildAt can return a row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Starts a scan, makes the arm advertise and taps the first row, leaving the connection
     * attempt running.
     */
    private BluetoothActivity scanAndConnect() {
        BluetoothActivity screen = start(BluetoothActivity.class);
        click(screen, R.id.bluetooth_progress);
        arm.advertise();
        ListView list = devices(screen);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return screen;
    }

    @Test
    public void scanFindsTheArmAndATapConnectsAndOpensOperate() {
        // Bluetooth starts off so that the screen's enable request can be confirmed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.operate_btn);
        Activity operate = follow(main);
        click(operate, R.id.button_bluetooth);
        BluetoothActivity screen = (BluetoothActivity) follow(operate);
        answer(screen, DialogInterface.BUTTON_POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        click(screen, R.id.bluetooth_progress);
        arm.advertise();
        ListView list = devices(screen);
        assertEquals(RobotArm.NAME, ((TextView) list.getChildAt(0).findViewById(R.id.item_device_title)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Connection finishes asynchronously, so the connected flag and the move to the operate
        // screen are checked only after the toast.
        waitForToast("Connected");
        assertTrue(BLEManager.getInstance().isConnected());
        assertTrue(follow(screen) instanceof OperateActivity);
        waitForToast("Servo angles read");
    }

    @Test
    public void aRefusedConnectionIsTriedFourTimesThenFails() {
        // With connections refused, four attempts are expected, each leaving one GATT object on
        // the shadow device, before the failure toast and a disconnected manager.
        arm.refuseConnections = true;
        scanAndConnect();
        waitForToast("Connection failed");
        assertEquals(4, shadowOf(arm.device).getBluetoothGatts().size());
        assertFalse(BLEManager.getInstance().isConnected());
    }

    @Test
    public void whileConnectedScanGivesTheTipAndALongPressDisconnects() {
        BluetoothActivity screen = scanAndConnect();
        waitForToast("Connected");
        click(screen, R.id.bluetooth_progress);
        // A scan request while connected is refused with a tip instead of scanning.
        assertEquals("Connected: disconnect before scanning again", toast());

        ListView list = devices(screen);
        // The long-press listener is called directly, and confirming its dialog must disconnect.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        answer(screen, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Disconnected");
        assertFalse(BLEManager.getInstance().isConnected());
    }

    @Test
    public void backDuringAScanStopsIt() {
        BluetoothActivity screen = start(BluetoothActivity.class);
        click(screen, R.id.bluetooth_progress);
        screen.onBackPressed();
        // No LE scan callback may stay registered on the adapter once the screen handles back.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void whenTheArmGoesAwayTheScreenActsDisconnected() {
        BluetoothActivity screen = scanAndConnect();
        waitForToast("Connected");
        // Simulates the arm dropping the link; because BLEManager was connected it reports a
        // disconnect (6), not a failure.
        shadowOf(shadowOf(arm.device).getBluetoothGatts().get(0)).notifyDisconnection(RobotArm.ADDRESS);
        waitForToast("Disconnected");
        click(screen, R.id.bluetooth_progress);
        // After the drop, the scan button reports the disconnected state and back still closes the
        // screen.
        assertEquals("Disconnected", toast());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aBondedDeviceIsListedAndUnpairs() {
        // Making the arm a bonded device lists it at start without scanning, marked as paired.
        shadowOf(arm.device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(arm.device).setCreatedBond(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(arm.device));
        BluetoothActivity screen = start(BluetoothActivity.class);
        View row = devices(screen).getChildAt(0);
        assertEquals(RobotArm.NAME + " (paired)", ((TextView) row.findViewById(R.id.item_device_title)).getText().toString());

        // The delete icon must remove the row and clear the bond.
        row.findViewById(R.id.item_device_delete).performClick();
        assertEquals(0, devices(screen).getAdapter().getCount());
        assertEquals(BluetoothDevice.BOND_NONE, arm.device.getBondState());
    }
}
