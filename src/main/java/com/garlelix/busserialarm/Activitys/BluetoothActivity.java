/*
 * Scans for Bluetooth LE devices and lists them alongside already bonded ones, then connects to
 * the tapped device through the shared BLEManager. A background AsyncTask drives a progress view
 * for a fixed time, and BLEManager reports connection events; both post numeric message codes to
 * one main-thread Handler, which MsgCallBack handles. Connection state held in isConnected and
 * connectIndex decides the row highlight, whether a long press may disconnect, whether rescanning
 * is allowed and where the back key goes. Once connected, the activity moves on to the screen
 * chosen by MainActivity.targeMode.
 */
package com.garlelix.busserialarm.Activitys;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelix.busserialarm.R;
import com.garlelix.busserialarm.commen.SysApplication;
import com.garlelix.busserialarm.component.BluetoothProgressView;
import com.garlelix.busserialarm.connect.BLEManager;
import com.garlelix.busserialarm.uitls.BluetoothUtils;
import com.garlelix.busserialarm.uitls.LogUtil;
import com.garlelix.busserialarm.widget.PromptDialog;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothActivity extends TitleActivity {

    private static final String TAG = BluetoothActivity.class.getSimpleName();

    /**
     * Number of 200 ms progress ticks. The loop runs while value <= TIMEOUT, so a full scan is 101
     * ticks, about 20.2 s.
     */
    private int TIMEOUT = 100;

    private ListView device_list;
    /**
     * Main-thread handler. ScanProcessTask posts to it directly, and BLEManager posts to it once
     * onResume registers it with setHandler.
     */
    private Handler mHandler;
    private BluetoothDataAdapter mAdapter;
    private BluetoothProgressView scanProgress;
    private ScanProcessTask scanTask;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Last device passed to onDeviceSelected. Reconnect message 5 connects to it again.
     */
    private BluetoothDevice mBluetoothDevice;
    private BLEManager bleManager;
    /**
     * Failure trace: connectTimes goes 0→1, 1→2 and 2→3, each time with a retry; the fourth
     * failure resets it. So one attempt plus three retries before the failure toast.
     */
    private static final int RETRY_TIMES = 3;
    /**
     * Counts reconnect attempts after failures; reset to 0 once RETRY_TIMES is reached and on each
     * new selection.
     */
    private int connectTimes;

    private static final int REQUEST_COARSE_LOCATION = 0;

    /**
     * Whether a scan is currently running
     */
    protected boolean scanning = false;

    /**
     * Tick counter written by the scan task's background thread and read on the main thread to
     * fill the progress view.
     */
    protected int value = 0;
    /**
     * Refreshed from BLEManager on each resume and changed by messages 3 and 6 and by the
     * disconnect dialog.
     */
    private boolean isConnected = false;
    /**
     * List position of the device being connected, or -1 for none. The row highlight and the
     * long-press disconnect both compare against it.
     */
    private int connectIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything can post to it, because the scan task and BLEManager both send
        // here.
        mHandler = new Handler(new MsgCallBack());

        setContentView(R.layout.activity_bluetooth);
        SysApplication.getInstance().addActivity(this);

        connectTimes = 0;

        setTitle(R.string.scan_device);
        showBackwardView(true);

        scanProgress = (BluetoothProgressView) findViewById(R.id.bluetooth_progress);
        scanProgress.setText(getString(R.string.scan_device));
        scanProgress.setColor(Color.parseColor("#008DE0"));
        scanProgress.setTextColor(Color.parseColor("#000000"));
        scanProgress.setOnClickListener(clickScan);

        device_list = (ListView) findViewById(R.id.device_list);

        // A null adapter means the device has no Bluetooth. Later code checks for null before
        // scanning.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            Toast.makeText(this, R.string.open_bluetooth_unsupported, Toast.LENGTH_LONG).show();
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                // Only the positive button enables Bluetooth. It then repeats the permission
                // check, which returns early while the adapter is still off.
                PromptDialog.create(this, getFragmentManager(),
                        getString(R.string.open_bluetooth_title),
                        getString(R.string.open_bluetooth_content), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        mBluetoothAdapter.enable();
                                        mayRequestLocation();
                                        break;
                                }
                            }
                        });
            }
        }

        mayRequestLocation();

        // Built after mBluetoothAdapter is assigned, because its constructor seeds the list with
        // bonded devices from that adapter.
        mAdapter = new BluetoothDataAdapter(this);
        device_list.setAdapter(mAdapter);

        device_list.setOnItemClickListener(clickDevice);
        device_list.setOnItemLongClickListener(longClickDevice);

    }

    @Override
    public void onResume() {
        super.onResume();
        // BLEManager is a shared singleton, so its state may have changed while another screen was
        // in front. Re-registering this handler routes its events back here.
        bleManager = BLEManager.getInstance();
        isConnected = bleManager.isConnected();
        bleManager.setHandler(mHandler);
        scanProgress.setChooseBitmap(isConnected);
        mAdapter.notifyDataChange();
    }

    private void mayRequestLocation() {
        // Does nothing unless Bluetooth is present and enabled. On Android 6.0 and later, coarse
        // location permission is needed before LE scans report results.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // no rationale is shown
                    }
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
                }
            }
        }
    }

    /**
     * Handles codes 30 (progress tick), 31 (scan timed out), 29 (rescan refused), 3 (connected), 4
     * (connect failed), 5 (reconnect) and 6 (disconnected), and returns true for each message.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 30: // scan progress tick
                    scanProgress.setValue(value);
                    scanProgress.postInvalidate();
                    break;
                case 4: // connect failure
                    if (connectTimes < RETRY_TIMES) {
                        connectTimes++;
                        // A failed attempt schedules a reconnect 300 ms later through message 5
                        // rather than reconnecting inside this callback.
                        mHandler.sendEmptyMessageDelayed(5,300);
                    } else {
                        connectTimes = 0;
                        connectIndex = -1;
                        Toast.makeText(getBaseContext(), R.string.bluetooth_state_connect_failure, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3: // connected
                    LogUtil.i(TAG, "connected ");
                    Toast.makeText(getBaseContext(), R.string.bluetooth_state_connected, Toast.LENGTH_SHORT).show();
                    isConnected = true;
                    // A successful connection leaves through onBackPressed, which with isConnected
                    // now true opens the screen matching MainActivity.targeMode.
                    onBackPressed();
                    break;
                case 31: // scan finished, offer rescan
                    scanProgress.setText(getString(R.string.rescan_device));
                    scanProgress.postInvalidate();
                    break;
                case 29: // already connected, rescan not allowed
                    Toast.makeText(getBaseContext(), R.string.rescan_connected_tips, Toast.LENGTH_SHORT).show();
                    break;
                case 5: // reconnect
                    LogUtil.i(TAG, "reconnect bluetooth" + mBluetoothDevice.getName() + " " + connectTimes);
                    // Reconnects to the device last chosen in onDeviceSelected.
                    bleManager.connect(mBluetoothDevice);
                    break;
                case 6: // disconnected
                    isConnected = false;
                    connectIndex = -1;
                    Toast.makeText(getBaseContext(), R.string.disconnect_tips_succeed, Toast.LENGTH_SHORT).show();
                    break;
            }
            return true;
        }
    }

    /**
     * Drives the scan progress for about 20s (TIMEOUT ticks of 200ms)
     */
    class ScanProcessTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            value = 0;
            // The loop ends on timeout or when scanning is cleared by stopScan, the back key or a
            // rescan. cancel(true) interrupts the sleep; the exception is swallowed, and the loop
            // still ends because scanning is false.
            while (value <= TIMEOUT && scanning) {
                Message message = new Message();
                message.what = 30;
                mHandler.sendMessage(message);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    //Nothing handle
                }
                value++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (scanning) {
                Message message = new Message();
                message.what = 31;
                mHandler.sendMessage(message);
                stopScan();
            }
        }
    }


    /**
     * method callback when it search result
     */
    private BluetoothAdapter.LeScanCallback leCallBack = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            LogUtil.i(TAG, "found device : " + device.getName() + ", address = " + device.getAddress());
            // Bonded devices are skipped because the list is already seeded with them. add also
            // ignores devices that are already listed.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                mAdapter.add(device);
        }
    };

    /**
     * Click find button
     */
    View.OnClickListener clickScan = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isConnected) {
                Message message = new Message();
                message.what = 29;
                mHandler.sendMessage(message);
            } else if (!scanning) {
                scanning = true;
                if (mBluetoothAdapter != null) {
                    // Resets the list to the bonded devices before discovery adds new ones.
                    mAdapter.clear();
                    mBluetoothAdapter.startLeScan(leCallBack);
                }
                scanProgress.setText(getString(R.string.scanning_device));
                scanTask = new ScanProcessTask();
                scanTask.execute();
            } else {
                // A running scan is restarted: the LE scan is stopped first, then scanning is
                // cleared so that the old task's loop stops, before a new one begins.
                stopScan();
                if (scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING) {
                    scanning = false;
                    scanTask.cancel(true);
                }

                if (mBluetoothAdapter != null) {
                    mAdapter.clear();
                    mBluetoothAdapter.startLeScan(leCallBack);
                }
                scanProgress.setText(getString(R.string.scanning_device));

                scanTask = new ScanProcessTask();

                scanning = true;
                scanTask.execute();
            }
        }
    };

    /**
     * Click device handle
     */
    AdapterView.OnItemClickListener clickDevice = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            // Stored before connecting, so that the highlight and the long-press check refer to
            // this row.
            connectIndex = pos;
            BluetoothDevice device = mAdapter.getItem(pos);
            onDeviceSelected(device);
        }
    };

    AdapterView.OnItemLongClickListener longClickDevice = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
            disconnectBluetoothConfirm(pos);
            // Returning true consumes the long press, so the row's click handler does not also
            // fire.
            return true;
        }
    };

    @Override
    protected void onBackward(android.view.View backwardView) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Stops the LE scan and cancels the task before leaving, so that the background loop ends.
        if (scanning) {
            stopScan();
            scanning = false;
            scanTask.cancel(true);
        }
        if (isConnected) {
            // When connected, this activity opens the next screen but does not finish itself.
            if (MainActivity.targeMode == 0) {
                startActivity(new Intent(getBaseContext(), OperateActivity.class));
            } else if (MainActivity.targeMode == 1) {
                startActivity(new Intent(getBaseContext(), CreateActionActivity.class));
            } else if (MainActivity.targeMode == 2) {
                startActivity(new Intent(getBaseContext(), ShowActionActivity.class));
            }else {
                startActivity(new Intent(getBaseContext(), MainActivity.class));
            }
        } else {
            // When not connected, modes 0 and 1 return to MainActivity and mode 2 opens
            // ShowActionActivity; any other mode opens nothing. In every case the activity
            // finishes.
            if(MainActivity.targeMode == 0 || MainActivity.targeMode == 1) {
                startActivity(new Intent(getBaseContext(), MainActivity.class));
            }else if(MainActivity.targeMode == 2){
                startActivity(new Intent(getBaseContext(), ShowActionActivity.class));
            }
            finish();
        }

    }

    /**
     * callback device select
     *
     * @param device the device to connect to
     */
    public void onDeviceSelected(BluetoothDevice device) {
        // Resets the retry counter so that each new selection gets the full three retries.
        LogUtil.i(TAG, "bond state = " + device.getBondState());
        mBluetoothDevice = device;
        connectTimes = 0;
        bleManager.connect(device);
        Toast.makeText(this, R.string.bluetooth_state_connecting, Toast.LENGTH_SHORT).show();
    }

    public void disconnectBluetoothConfirm(int pos) {
        // Only the row that is currently connected can be disconnected; long presses on other rows
        // are ignored.
        if (!isConnected || connectIndex != pos) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.disconnect_operate_tips));
        builder.setPositiveButton(getString(R.string.dialog_yes2), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Stops the connection through BLEManager, then redraws the progress view and the
                // list so the highlight goes away.
                bleManager.stop();
                isConnected = false;
                scanProgress.setChooseBitmap(isConnected);
                scanProgress.invalidate();
                mAdapter.notifyDataChange();
            }

        });
        builder.setNegativeButton(getString(R.string.dialog_cancel2), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }

    /**
     * stop search devices
     */
    public void stopScan() {
        // Can be called more than once. Clearing scanning here also ends ScanProcessTask's loop.
        if (mBluetoothAdapter != null && scanning) {
            mBluetoothAdapter.stopLeScan(leCallBack);
            scanning = false;
        }
    }


    /**
     * Backs the device list: bonded devices first, then devices discovered during the scan.
     */
    class BluetoothDataAdapter extends BaseAdapter {

        class ViewHolder {
            TextView titleView;
            TextView contentView;
            ImageButton deleteBtn;
        }

        private ArrayList<BluetoothDevice> devices;
        private Context context;

        public BluetoothDataAdapter(Context context) {
            this.context = context;
            devices = new ArrayList<BluetoothDevice>();
            // Without a Bluetooth adapter, the list stays empty.
            if (mBluetoothAdapter == null) {
                return;
            }
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // If there are paired devices
            if (pairedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    // Add the device to the list shown in the ListView
                    devices.add(device);
                }
            }
        }

        public void add(BluetoothDevice device) {
            // Duplicate reports of the same device during a scan are dropped, and the list is only
            // redrawn when something is added.
            if (!devices.contains(device)) {
                devices.add(device);
                notifyDataSetChanged();
            }
        }

        public void removePair(int pos) {
            devices.remove(pos);
            // Keeps connectIndex on the same device when an earlier row is removed. Example: with
            // connectIndex 3, removing row 1 makes it 2.
            if (pos < connectIndex) {
                connectIndex--;
            }
            notifyDataSetChanged();
        }

        public void clear() {
            devices.clear();
            // Calls the adapter without a null check; both callers check mBluetoothAdapter first.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            devices = new ArrayList<BluetoothDevice>();
            // If there are paired devices
            if (pairedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    // Add the device to the list shown in the ListView
                    devices.add(device);
                }
            }
            notifyDataSetChanged();
        }

        public void notifyDataChange() {
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int pos) {

            return pos;
        }

        @Override
        public BluetoothDevice getItem(int pos) {
            return devices.get(pos);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parentView) {
            // Inflates only when no recycled row is given, and keeps its child views in a
            // ViewHolder tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_search_device, parentView, false);
                ViewHolder holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.item_device_title);
                holder.contentView = (TextView) convertView.findViewById(R.id.item_device_content);
                holder.deleteBtn = (ImageButton) convertView.findViewById(R.id.item_device_delete);
                convertView.setTag(holder);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();

            // The connected row's title is drawn green and every other row's black. A recycled
            // view must be reset, or it would keep the old colour.
            if(isConnected && pos == connectIndex){
                vh.titleView.setTextColor(Color.rgb(0,0xff,0));
            }else{
                vh.titleView.setTextColor(Color.rgb(0,0,0));
            }

            BluetoothDevice device = devices.get(pos);

            String name;
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                name = getString(R.string.dialog_search_item_bonded, device.getName());
                vh.deleteBtn.setVisibility(View.VISIBLE);
                vh.deleteBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Reads the position from the button's tag, which each bind sets at the
                        // end of getView, so a recycled row acts on the row it currently shows.
                        int pos = (int) view.getTag();
                        // The list entry is removed only when removePaired returns true.
                        if (BluetoothUtils.removePaired(getItem(pos))) {
                            removePair(pos);
                        }
                    }
                });
            } else {
                name = device.getName();
                vh.deleteBtn.setVisibility(View.INVISIBLE);
            }

            vh.titleView.setText(name);
            vh.contentView.setText(device.getAddress());
            vh.deleteBtn.setTag(pos);

            return convertView;
        }
    }
}
