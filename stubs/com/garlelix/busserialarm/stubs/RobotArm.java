/*
 * Stand-in for a device: the six-servo robot arm, its controller board behind the BLE serial module.
 * It is not the arm's firmware. It plays the arm on the Bluetooth LE link that Robolectric shadows:
 * it shows up in a scan, accepts (or refuses) a connection, offers service ffe0 with characteristic
 * ffe1, keeps six servo positions and answers the app's frames from that state, in notifications of
 * at most 20 bytes. Everything it does runs on the main looper, so tests see it when they idle it.
 */
package com.garlelix.busserialarm.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class RobotArm {

    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    public static final String NAME = "RobotArm";

    public final BluetoothDevice device;
    /** Servo positions, index 0 is servo 1. */
    public final int[] positions = {500, 500, 500, 500, 500, 500};
    /** Action groups downloaded to the arm: each action is the time, then the six positions. */
    public final Map<Integer, List<int[]>> groups = new HashMap<Integer, List<int[]>>();
    /** The group being played, -1 when none. */
    public int runningGroup = -1;
    public boolean released;
    /** Refuse every connection (the app's retry path). */
    public boolean refuseConnections;
    /** Answer no frame (the app's read time-out). */
    public boolean silent;
    /** Frames received from the app. */
    public int frames;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service;
    private final Port port;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGatt gatt;

    /** The characteristic ffe1: what the app writes into it reaches the arm. */
    private class Port extends BluetoothGattCharacteristic {

        Port() {
            super(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                    PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE | PROPERTY_NOTIFY, PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            final byte[] bytes = value.clone();
            main.post(new Runnable() {
                @Override
                public void run() {
                    receive(bytes);
                }
            });
            return super.setValue(value);
        }

        /** The arm's own value, which it then notifies. */
        void setReply(byte[] value) {
            super.setValue(value);
        }
    }

    public RobotArm() {
        service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        port = new Port();
        port.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(port);

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            if (!refuseConnections) {
                shadowOf(newGatt).addDiscoverableService(service);
                shadowOf(newGatt).allowCharacteristicNotification(port);
            }
            main.post(() -> {
                if (refuseConnections) {
                    shadowOf(newGatt).getGattCallback().onConnectionStateChange(newGatt, 133, BluetoothGatt.STATE_DISCONNECTED);
                } else {
                    shadowOf(newGatt).notifyConnection(ADDRESS);
                }
            });
        });
    }

    /** Shows the arm to every scan that is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    /** Moves the servos by hand, as a person can only after a release. */
    public void moveByHand(int... newPositions) {
        if (!released) {
            throw new IllegalStateException("the servos are powered");
        }
        System.arraycopy(newPositions, 0, positions, 0, positions.length);
    }

    private void receive(byte[] bytes) {
        received.write(bytes, 0, bytes.length);
        byte[] buf = received.toByteArray();
        int start = 0;
        while (buf.length - start >= 4 && buf.length - start >= (buf[start + 2] & 0xFF) + 2) {
            if (buf[start] != 0x55 || buf[start + 1] != 0x55) {
                start++; // not a frame's start: skip to the next one
                continue;
            }
            int end = start + (buf[start + 2] & 0xFF) + 2;
            frames++;
            handle(buf[start + 3] & 0xFF, Arrays.copyOfRange(buf, start + 4, end));
            start = end;
        }
        received.reset();
        received.write(buf, start, buf.length - start);
    }

    private static int word(byte[] p, int at) {
        return (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8;
    }

    private void handle(int cmd, byte[] p) {
        switch (cmd) {
            case 3: // move: count, time, then id and position each
                released = false;
                for (int i = 0; i < (p[0] & 0xFF); i++) {
                    positions[p[3 + i * 3] - 1] = word(p, 4 + i * 3);
                }
                break;
            case 6: // run a stored group; one the arm does not hold runs nothing
                if (!groups.containsKey(p[0] & 0xFF)) break;
                runningGroup = p[0] & 0xFF;
                for (int[] action : groups.get(runningGroup)) {
                    System.arraycopy(action, 1, positions, 0, positions.length);
                }
                break;
            case 7: // stop the group
                runningGroup = -1;
                break;
            case 20: // release
                released = true;
                break;
            case 21: { // read: answer count, then id and position each
                byte[] reply = new byte[5 + (p[0] & 0xFF) * 3];
                reply[4] = p[0];
                for (int i = 0; i < (p[0] & 0xFF); i++) {
                    reply[5 + i * 3] = p[1 + i];
                    reply[6 + i * 3] = (byte) positions[p[1 + i] - 1];
                    reply[7 + i * 3] = (byte) (positions[p[1 + i] - 1] >> 8);
                }
                reply(21, reply);
                break;
            }
            case 25: { // download one action: group, total, index, count, time, then id and position each
                if (p[2] == 0) {
                    groups.put(p[0] & 0xFF, new ArrayList<int[]>());
                }
                List<int[]> group = groups.get(p[0] & 0xFF);
                int[] action = new int[7];
                action[0] = word(p, 4);
                for (int i = 0; i < (p[3] & 0xFF); i++) {
                    action[p[6 + i * 3]] = word(p, 7 + i * 3);
                }
                group.subList(Math.min(p[2], group.size()), group.size()).clear(); // a repeated action replaces itself
                group.add(action);
                reply(25, new byte[]{0, 0, 0, 0, p[0], p[1], p[2]});
                break;
            }
        }
    }

    /** Sends a frame whose parameters start at reply[4], in pieces of at most 20 bytes. */
    private void reply(int cmd, byte[] reply) {
        if (silent) {
            return;
        }
        reply[0] = 0x55;
        reply[1] = 0x55;
        reply[2] = (byte) (reply.length - 2);
        reply[3] = (byte) cmd;
        for (int start = 0; start < reply.length; start += 20) {
            final byte[] piece = Arrays.copyOfRange(reply, start, Math.min(start + 20, reply.length));
            main.post(() -> {
                port.setReply(piece);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, port, piece);
            });
        }
    }
}
