/*
 * Keeps one shared BLE link to the arm. connect opens a GATT connection, and the callback
 * discovers the serial service, enables notifications on its characteristic and only then sets
 * connected and tells the handler. send queues commands for one lazily started daemon thread that
 * writes them in order, sleeping each command's delay after its write. Incoming notification
 * chunks are joined into frames starting with 0x55 0x55, and angle replies are stored into
 * CreateActionActivity.currentAngles before a message code goes to whichever Handler was set last.
 */
package com.garlelix.busserialarm.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import com.garlelix.busserialarm.Activitys.CreateActionActivity;
import com.garlelix.busserialarm.commen.SysApplication;
import com.garlelix.busserialarm.model.ByteCommand;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 蓝牙串口(BLE)连接管理：连接、按顺序发送命令、把机械臂的回复交给当前界面的 Handler。
 * 发给 Handler 的消息：3 已连接，4 连接失败，6 已断开，22 读到角度，23 下载应答。
 */
public class BLEManager {

    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable value to it
     * turns notifications on at the peripheral.
     */
    private static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BLEManager instance;

    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    private boolean connected = false;
    private Handler mHandler;
    private LinkedBlockingQueue<ByteCommand> sendQueue = new LinkedBlockingQueue<ByteCommand>();
    private Thread sendThread;
    /* 收到的分包数据，拼成完整的帧 */
    private ByteArrayOutputStream received = new ByteArrayOutputStream();

    public static synchronized BLEManager getInstance() {
        if (instance == null) {
            instance = new BLEManager();
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect(BluetoothDevice device) {
        // The previous GATT object is closed first so a reconnect does not leave the old
        // connection open beside the new one.
        if (mGatt != null) {
            mGatt.close();
        }
        mGatt = device.connectGatt(SysApplication.getInstance(), false, gattCallback);
    }

    public void stop() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    /**
     * 按顺序发送，每条命令发送后等待它的延时
     */
    public synchronized void send(List<ByteCommand> commands) {
        // The method lock keeps each caller's batch contiguous in the queue and ensures only one
        // sender thread is ever created.
        sendQueue.addAll(commands);
        if (sendThread == null) {
            sendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // take blocks while the queue is empty, so the thread idles between
                            // batches; an interrupt ends it for good.
                            ByteCommand command = sendQueue.take();
                            write(command.getData());
                            // Spaces consecutive writes by each command's own delay, e.g. delay
                            // 1000 holds the next write back one second.
                            Thread.sleep(command.getDelay());
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            });
            sendThread.setDaemon(true);
            sendThread.start();
        }
    }

    public void removeAll() {
        // Clears only commands not yet taken; one the thread is already writing or sleeping after
        // still runs to the end of its delay.
        sendQueue.clear();
    }

    private void write(byte[] data) {
        // Fields are copied to locals because GATT callbacks on another thread may clear them
        // between the check and the write; while disconnected the command is discarded, not kept
        // for later.
        BluetoothGatt gatt = mGatt;
        BluetoothGattCharacteristic characteristic = mCharacteristic;
        if (!connected || gatt == null || characteristic == null) {
            return;
        }
        characteristic.setValue(data);
        gatt.writeCharacteristic(characteristic);
    }

    private void sendMessage(int what) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A connected state with a non-success status matches neither branch and reports
            // nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                mCharacteristic = null;
                // connected is set only after service discovery, so a drop before then is reported
                // as a failed connection (4) rather than a disconnect (6).
                if (connected) {
                    connected = false;
                    sendMessage(6);
                } else {
                    sendMessage(4);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
            if (characteristic == null) {
                gatt.close();
                sendMessage(4);
                return;
            }
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // Discards any partial frame left from an earlier link so it cannot be joined to the
            // new data.
            received.reset();
            mCharacteristic = characteristic;
            connected = true;
            sendMessage(3);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            synchronized (received) {
                received.write(data, 0, data.length);
                byte[] buf = received.toByteArray();
                int start = 0;
                // 帧格式：0x55 0x55 LEN CMD 参数...，整帧长度为 LEN + 2
                while (buf.length - start >= 3) {
                    if (buf[start] != 0x55 || buf[start + 1] != 0x55) {
                        start++;
                        continue;
                    }
                    // Needs three bytes to read LEN; e.g. a buffer 00 55 55 05 15 ... skips the
                    // 00, reads LEN 5 and handles the frame only once 7 bytes from the header are
                    // present.
                    int length = (buf[start + 2] & 0xFF) + 2;
                    if (buf.length - start < length) {
                        break;
                    }
                    handleFrame(buf, start, length);
                    start += length;
                }
                // Keeps the unconsumed tail, an incomplete frame or fewer than three bytes, for
                // the next notification.
                received.reset();
                received.write(buf, start, buf.length - start);
            }
        }
    };

    private void handleFrame(byte[] buf, int start, int length) {
        // Replies are ignored unless the create screen is waiting for angles; a frame under four
        // bytes has no command byte.
        if (!CreateActionActivity.waitAngleFlag || length < 4) {
            return;
        }
        int cmd = buf[start + 3] & 0xFF;
        if (cmd == 21) {
            // 读角度回复：数量，然后每个舵机 id、位置低字节、位置高字节
            int count = length > 4 ? buf[start + 4] & 0xFF : 0;
            // The bound keeps each servo's high byte at offset 7 + 3i inside the frame, so a count
            // larger than the data is cut short.
            for (int i = 0; i < count && 7 + i * 3 < length; i++) {
                int id = buf[start + 5 + i * 3] & 0xFF;
                // Little-endian: low byte 0xF4 and high byte 0x01 give 500; ids outside
                // 1..currentAngles.length are skipped, and id 1 goes to index 0.
                int pos = (buf[start + 6 + i * 3] & 0xFF) | ((buf[start + 7 + i * 3] & 0xFF) << 8);
                if (id >= 1 && id <= CreateActionActivity.currentAngles.length) {
                    CreateActionActivity.currentAngles[id - 1] = pos;
                }
            }
            sendMessage(22);
        } else if (cmd == 25) {
            sendMessage(23);
        }
    }
}
