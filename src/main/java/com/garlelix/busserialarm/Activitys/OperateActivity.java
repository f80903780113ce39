/*
 * Lets the user jog six servos over BLE with spring-return sliders that rest at progress 8. While
 * a slider is held off centre, a worker thread moves that servo's angle a fixed step every 20 ms,
 * clamps it and sends a one-servo position packet. It also posts message 34 so the main-thread
 * handler redraws the six angle labels. On the first resume while connected, another thread
 * repeats a read-angles request until message 22 brings valid angles or 20 tries pass. The worker
 * threads and the handler share the adjustingServos flags and the currentAngleInfos angles.
 */
package com.garlelix.busserialarm.Activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelix.busserialarm.R;
import com.garlelix.busserialarm.commen.SysApplication;
import com.garlelix.busserialarm.connect.BLEManager;
import com.garlelix.busserialarm.model.ByteCommand;
import com.garlelix.busserialarm.widget.DanceDialog;
import com.garlelix.busserialarm.widget.VerticalSeekBar;

import java.util.ArrayList;

public class OperateActivity extends TitleActivity {
    private VerticalSeekBar seekbarServo1;
    private SeekBar seekbarServo2, seekbarServo3, seekbarServo4, seekbarServo5, seekbarServo6;
    private TextView m_SeekBar1Value;
    private TextView m_SeekBar2Value;
    private TextView m_SeekBar3Value;
    private TextView m_SeekBar4Value;
    private TextView m_SeekBar5Value;
    private TextView m_SeekBar6Value;
    private ImageButton resetBtn;
    private Button selfDefBtn;
    public static int m_servoTime = 150;
    private boolean isConnected = false;
    private Handler mHandler;
    /**
     * Set by message 22 only when all six read angles are defined; it ends the retry loop in
     * readAngleThread.
     */
    private boolean getAnglesFlag = false;
    /**
     * One flag per servo, true while its jog thread runs, so extra progress callbacks don't start
     * a second thread; cleared by releasing the slider or by adjustServo finding it centred.
     */
    private boolean[] adjustingServos = new boolean[6];
    /**
     * Angle units added or removed per 20 ms tick; onCreate sets 5, except 3 for indexes 3 and 4.
     */
    private int[] servosStep = new int[6];
    private ArrayList<SeekBar> seekbarsList = new ArrayList<SeekBar>(6);
    /**
     * Last position commanded for each servo, starting at 500; written by jog threads and read by
     * the handler for the labels.
     */
    private int[] currentAngleInfos = new int[6];
    private BLEManager bleManager;
    /**
     * Makes the angle read happen on the first connected resume of this instance only.
     */
    private boolean createFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operate);
        SysApplication.getInstance().addActivity(this);
        // The handler runs MsgCallBack on the main thread; onResume also hands it to BLEManager,
        // so worker and BLE messages both land here.
        mHandler = new Handler(new MsgCallBack());
        setTitle(R.string.operate_title);
        showBackwardView(true);

        seekbarServo1 = (VerticalSeekBar) findViewById(R.id.seekbar1);
        seekbarServo2 = (SeekBar) findViewById(R.id.seekbar2);
        seekbarServo3 = (SeekBar) findViewById(R.id.seekbar3);
        seekbarServo4 = (SeekBar) findViewById(R.id.seekbar4);
        seekbarServo5 = (SeekBar) findViewById(R.id.seekbar5);
        seekbarServo6 = (SeekBar) findViewById(R.id.seekbar6);

        m_SeekBar1Value = (TextView) findViewById(R.id.serv01Angel);
        m_SeekBar2Value = (TextView) findViewById(R.id.serv02Angel);
        m_SeekBar3Value = (TextView) findViewById(R.id.serv03Angel);
        m_SeekBar4Value = (TextView) findViewById(R.id.serv04Angel);
        m_SeekBar5Value = (TextView) findViewById(R.id.serv05Angel);
        m_SeekBar6Value = (TextView) findViewById(R.id.serv06Angel);

        // List order fixes the mapping: index i drives servo id i + 1.
        seekbarsList.add(seekbarServo1);
        seekbarsList.add(seekbarServo2);
        seekbarsList.add(seekbarServo3);
        seekbarsList.add(seekbarServo4);
        seekbarsList.add(seekbarServo5);
        seekbarsList.add(seekbarServo6);

        resetBtn = (ImageButton) findViewById(R.id.stop_btn);
        selfDefBtn = (Button) findViewById(R.id.seftdefine_btn);

        resetBtn.setOnClickListener(resetCmd);
        selfDefBtn.setOnClickListener(selfDefCmd);

        setSeekBarListener();
        int i;
        for (i = 0; i < adjustingServos.length; i++) {
            adjustingServos[i] = false;
        }
        for (i = 0; i < currentAngleInfos.length; i++) {
            // 500 matches the position the reset button sends, so jogging starts from the same
            // assumed centre.
            currentAngleInfos[i] = 500;
        }
        for (i = 0; i < servosStep.length; i++) {
            servosStep[i] = 5;
            if (i == 3 || i == 4)
                servosStep[i] = 3;
        }
    }

    /**
     * Puts every label and stored angle back to 500, then queues a short 0x07 command and the
     * six-servo move packet; when disconnected, cmdSend posts message 28, which the handler
     * ignores, and only the toast tells the user.
     */
    View.OnClickListener resetCmd = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            m_SeekBar1Value.setText("500");
            m_SeekBar2Value.setText("500");
            m_SeekBar3Value.setText("500");
            m_SeekBar4Value.setText("500");
            m_SeekBar5Value.setText("500");
            m_SeekBar6Value.setText("500");

            // Called before the reset packets are queued, so they go out after whatever removeAll
            // clears.
            bleManager.removeAll();

            for (int i = 0; i < currentAngleInfos.length; i++) {
                currentAngleInfos[i] = 500;
            }

            cmdSend(new byte[]{0x55, 0x55, 0x02, 0x07}, 50);
            sendAngleRestCmd();


            if (!isConnected) {
                Toast.makeText(getBaseContext(), R.string.send_tips_no_connected, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Opens the dance dialog and sends the chosen action number in byte 4 of a 7-byte 0x06 packet,
     * e.g. action 3 gives {0x55,0x55,0x05,0x06,0x03,0x01,0x00}. It calls bleManager directly, so
     * unlike cmdSend it doesn't check isConnected.
     */
    View.OnClickListener selfDefCmd = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DanceDialog.createDialog(getBaseContext(), getFragmentManager(), 1, 1,
                    new DanceDialog.OnDanceClickListener() {

                        @Override
                        public void onDanceClick(int action) {
                            byte[] byteArray = {0x55, 0x55, 0x05, 0x06, 0x00, 0x01, 0x00};
                            byteArray[4] = (byte)(action & 0xff);

                            ByteCommand.Builder builder = new ByteCommand.Builder();
                            builder.addCommand(byteArray, 100L);
                            bleManager.send(builder.createCommands());

                            if (!isConnected) {
                                Toast.makeText(getBaseContext(), getString(R.string.send_tips_no_connected), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    };

    /**
     * Any progress change starts a jog thread once per servo; release clears the flag and
     * recentres to 8. For the horizontal bars, setProgress(8) fires onProgressChanged again,
     * starting one more thread that sees progress 8, resends the current angle once and exits.
     */
    public void setSeekBarListener() {
        seekbarServo1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (!adjustingServos[0]) {
                    adjustingServos[0] = true;
                    new Thread(new adjustAngleThread(0)).start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adjustingServos[0] = false;
                seekbarServo1.setProgresEx(8);
            }
        });

        // The vertical bar's own stop callback ends the jog the same way as a touch release.
        seekbarServo1.setOnSeekBarStopListener(new VerticalSeekBar.OnSeekBarStopListener() {

            @Override
            public void onStopMove() {
                adjustingServos[0] = false;
                seekbarServo1.setProgresEx(8);
            }
        });

        // Starts at 1 because servo 1 needs the vertical bar's setProgresEx and stop listener
        // above; j is copied into the final i for the listener.
        for(int j = 1; j < seekbarsList.size(); j++) {
            final int i = j;
            seekbarsList.get(i).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (!adjustingServos[i]) {
                        adjustingServos[i] = true;
                        new Thread(new adjustAngleThread(i)).start();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    adjustingServos[i] = false;
                    seekbarsList.get(i).setProgress(8);
                }
            });
        }
    }

    /**
     * Splits the position into little-endian bytes, e.g. 700 = 0x02BC gives Low 0xBC and High
     * 0x02.
     */
    private void seekBarCmd(int Positon, byte id) {
        byte Low = (byte) (Positon & 0xFF);
        byte High = (byte) ((Positon >> 8) & 0xFF);

        ControlCmdSend(id, Low, High);
    }

    /**
     * Builds a 10-byte packet: header 0x55 0x55, length 8 (bytes after the header), command 0x03,
     * count 1, time 5 as low/high, servo id, position low/high. It goes straight to bleManager
     * with a 2 ms delay, without the isConnected check in cmdSend.
     */
    private void ControlCmdSend(byte id, byte Low, byte High) {
        byte TimeLow = 0x05;
        byte TimeHigh = 0x00;
        byte[] byteArray = {0x55, 0x55, 0x08, 0x03, 0x01, TimeLow, TimeHigh, id, Low, High};

        ByteCommand.Builder builder = new ByteCommand.Builder();
        builder.addCommand(byteArray, 2L);

        bleManager.send(builder.createCommands());
    }

    /**
     * When disconnected, sends nothing and posts message 28. Otherwise it sends at most two
     * chunks: bytes 0 to 19 with the given delay, then length % 20 bytes from offset 20. The
     * 25-byte reset packet goes out as 20 + 5 bytes.
     */
    private void cmdSend(byte[] byteArray, int delayTime) {
        if (!isConnected) {
            Message msg = new Message();
            msg.what = 28;
            mHandler.sendMessage(msg);
            return;
        }

        // split into packets of at most 20 bytes
        int sendTimes = 1;
        int send1Length = byteArray.length;
        int send2Length = 0;

        if (byteArray.length > 20) {
            sendTimes = 2;
            send1Length = 20;
            send2Length = byteArray.length % 20;
        }

        for (int i = 0; i < sendTimes; i++) {
            int sendLength = 0;
            if(i == 0) {
                sendLength = send1Length;
            } else {
                sendLength = send2Length;
                // Only the first chunk carries the caller's delay; the tail follows with none.
                delayTime = 0;
            }

            byte[] sendBuf = new byte[sendLength];
            for (int j = 0; j < sendLength; j++) {
                sendBuf[j] = byteArray[i * 20 + j];
            }
            ByteCommand.Builder builder = new ByteCommand.Builder();
            builder.addCommand(sendBuf, delayTime);

            bleManager.send(builder.createCommands());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connection state and handler are refreshed on every resume, since the Bluetooth screen
        // opened from here can change the connection.
        bleManager = BLEManager.getInstance();
        isConnected = bleManager.isConnected();

        bleManager.setHandler(mHandler);

        if (isConnected) {
            showBluetoothView(1);

            if (createFlag) {
                Toast.makeText(this, R.string.reading_angles, Toast.LENGTH_LONG).show();
                // Raises the shared waitAngleFlag; the handler lowers it again on message 22 or on
                // the timeout message 33.
                CreateActionActivity.waitAngleFlag = true;
                new Thread(new readAngleThread()).start();    // 读取当前舵机角度
                createFlag = false;
            }
        } else {
            showBluetoothView(2);
        }
    }


    @Override
    protected void onBluetooth(View bluetoothView) {
        // MainActivity.targeMode is set to 0 before opening the Bluetooth screen.
        MainActivity.targeMode = 0;
        Intent targetActivity = new Intent(OperateActivity.this, BluetoothActivity.class);
        startActivity(targetActivity);
    }

    /**
     * Back navigation, here and in onBackPressed, opens MainActivity and finishes this screen
     * instead of popping the stack.
     */
    @Override
    protected void onBackward(View backwardView) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * 25 bytes = 7 header bytes + 6 servos × 3. data[2] is 23, the time 1000 becomes 0xE8 then
     * 0x03, and each triple is id, 0xF4, 0x01 for 500.
     */
    private void sendAngleRestCmd() {
        int[] angles = new int[]{500, 500, 500, 500, 500, 500};
        byte[] data = new byte[25];

        data[0] = 0x55;
        data[1] = 0x55;
        data[2] = (byte) (data.length - 2);
        data[3] = 0x03;
        data[4] = 6;
        data[5] = (byte) 1000;
        data[6] = (byte)(1000 >> 8);

        for (int i = 0; i < 6; i++) {
            data[3 * i + 7] = (byte) (i + 1);
            data[3 * i + 8] = (byte) (angles[i] & 0xff);
            data[3 * i + 9] = (byte) ((angles[i] >> 8) & 0xff);
        }

        cmdSend(data, 50);
    }

    /**
     * Returns false as soon as any entry equals UNDEFINED_ANGLE; an empty array gives true.
     */
    public boolean checkAngles(int[] angles) {
        int i;
        for (i = 0; i < angles.length; i++) {
            if (angles[i] == CreateActionActivity.UNDEFINED_ANGLE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Per-servo jog loop that runs until its flag clears. Each pass adjusts one servo, asks the
     * handler to redraw the labels, then sleeps 20 ms.
     */
    class adjustAngleThread implements Runnable {
        private int index = 0;

        public adjustAngleThread(int i) {
            index = i;
        }

        @Override
        public void run() {
            // 每20ms根据seekbar的进度调整舵机的角度

            while (adjustingServos[index]) {
                // Upper limits per index: 0 → 700, 1 and 5 → 1000, 4 → 850. Indexes 2 and 3 also
                // use 1000 but with the direction reversed.
                switch (index) {
                    case 0:
                        adjustServo(700, false, index);
                        break;
                    case 1:
                    case 5:
                        adjustServo(1000, false, index);
                        break;
                    case 2:
                    case 3:
                        adjustServo(1000, true, index);
                        break;
                    case 4:
                        adjustServo(850, false, index);
                        break;
                    default:
                        break;
                }

                Message msg = new Message();
                msg.what = 34;
                mHandler.sendMessage(msg);

                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With oriention true, progress above 8 raises the angle; with false, progress below 8 raises
     * it. Speed doesn't depend on how far the slider is pushed. Example for index 1 (step 5, max
     * 1000, false): progress 12 moves 500 to 495, i.e. 250 units per second, and the angle stops
     * at 0.
     */
    public void adjustServo(int maxAngle, boolean oriention, int index) {
        if(oriention) {
            if(seekbarsList.get(index).getProgress() > 8) {
                currentAngleInfos[index] += servosStep[index];
                if (currentAngleInfos[index] > maxAngle) {
                    currentAngleInfos[index] = maxAngle;
                }
            } else if(seekbarsList.get(index).getProgress() < 8) {
                currentAngleInfos[index] -= servosStep[index];
                if (currentAngleInfos[index] < 0) {
                    currentAngleInfos[index] = 0;
                }
            } else {        // seekbarsList.get(index).getProgress() == 8
                // A centred slider ends the loop, but the position packet below is still sent once
                // with the unchanged angle.
                adjustingServos[index] = false;
            }
        } else {
            if(seekbarsList.get(index).getProgress() < 8) {
                currentAngleInfos[index] += servosStep[index];
                if (currentAngleInfos[index] > maxAngle) {
                    currentAngleInfos[index] = maxAngle;
                }
            } else if(seekbarsList.get(index).getProgress() > 8) {
                currentAngleInfos[index] -= servosStep[index];
                if (currentAngleInfos[index] < 0) {
                    currentAngleInfos[index] = 0;
                }
            } else {    // seekbarsList.get(index).getProgress() == 8
                adjustingServos[index] = false;
            }
        }

        // Servo ids are 1-based, so index 0 is sent as id 1.
        seekBarCmd(currentAngleInfos[index], (byte) (index + 1));
    }

    /**
     * Sends the 0x15 request for ids 1 to 6 every 300 ms, up to 20 times (about 6 s), until
     * message 22 sets getAnglesFlag. If all 20 tries run out, message 33 reports the timeout.
     */
    class readAngleThread implements Runnable {
        @Override
        public void run() {
            int i = 0;

            while (!getAnglesFlag && i < 20) {
                //发送读取命令
                cmdSend(new byte[]{0x55, 0x55, 0x09, 0x15, 0x06, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06}, 20);

                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                i++;
            }

            if (i == 20) {
                Message msg = new Message();
                msg.what = 33;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Codes handled: 6 disconnected, 33 read timeout, 22 angles received, 34 jog refresh. Every
     * message, including unhandled ones such as 28, is reported as consumed.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message m) {
            // 实现handleMessage()方法，用于接收其他子线程发送的消息。
            switch (m.what) {
                case 6:
                    // disconnected
                    isConnected = false;
                    showBluetoothView(2);
                    Toast.makeText(getBaseContext(), R.string.disconnect_tips_succeed, Toast.LENGTH_SHORT).show();
                    break;
                case 33:
                    // reading angles timed out
                    Toast.makeText(getBaseContext(), R.string.reading_angles_timeout, Toast.LENGTH_LONG).show();
                    CreateActionActivity.waitAngleFlag = false;
                    break;
                case 22:
                    // angles received
                    getAnglesFlag = checkAngles(CreateActionActivity.currentAngles);

                    if (getAnglesFlag) {
                        //将各个舵机角度值显示出来
                        m_SeekBar1Value.setText(String.valueOf(CreateActionActivity.currentAngles[0]));
                        m_SeekBar2Value.setText(String.valueOf(CreateActionActivity.currentAngles[1]));
                        m_SeekBar3Value.setText(String.valueOf(CreateActionActivity.currentAngles[2]));
                        m_SeekBar4Value.setText(String.valueOf(CreateActionActivity.currentAngles[3]));
                        m_SeekBar5Value.setText(String.valueOf(CreateActionActivity.currentAngles[4]));
                        m_SeekBar6Value.setText(String.valueOf(CreateActionActivity.currentAngles[5]));

                        // Copies the read angles into currentAngleInfos so jogging continues from
                        // the real positions. Each shared slot is reset to UNDEFINED_ANGLE so
                        // these values can't pass checkAngles again as a later reply.
                        for (int i = 0; i < CreateActionActivity.currentAngles.length; i++) {
                            currentAngleInfos[i] = CreateActionActivity.currentAngles[i];
                            CreateActionActivity.currentAngles[i] = CreateActionActivity.UNDEFINED_ANGLE;
                        }

                        Toast.makeText(getBaseContext(), R.string.reading_angles_success, Toast.LENGTH_LONG).show();
                    }

                    // Lowered even when the reply was incomplete.
                    CreateActionActivity.waitAngleFlag = false;
                    break;
                case 34:
                    // angles adjusted
                    m_SeekBar1Value.setText(String.valueOf(currentAngleInfos[0]));
                    m_SeekBar2Value.setText(String.valueOf(currentAngleInfos[1]));
                    m_SeekBar3Value.setText(String.valueOf(currentAngleInfos[2]));
                    m_SeekBar4Value.setText(String.valueOf(currentAngleInfos[3]));
                    m_SeekBar5Value.setText(String.valueOf(currentAngleInfos[4]));
                    m_SeekBar6Value.setText(String.valueOf(currentAngleInfos[5]));
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
