/*
 * Lets the user build, edit, preview, save and download a list of six-servo arm actions, each
 * action being a run time plus six angles. Angles come in over Bluetooth through BLEManager: a
 * read request sets waitAngleFlag, and message 22 then turns currentAngles into a new or replaced
 * row. Rows can be played live by runOnlineThread or sent one by one by downloadThread, which
 * waits for an acknowledgement after each row. Both worker threads report back only through
 * mHandler, which runs MsgCallBack on the UI thread. Lists are saved to and loaded from a binary
 * file under FOLDER_NAME, with a 16-byte header and one 14-byte record per action.
 */
package com.garlelix.busserialarm.Activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelix.busserialarm.R;
import com.garlelix.busserialarm.commen.SysApplication;
import com.garlelix.busserialarm.connect.BLEManager;
import com.garlelix.busserialarm.model.ByteCommand;
import com.garlelix.busserialarm.widget.ActNumDialog;
import com.garlelix.busserialarm.widget.ActionEditDialog;
import com.garlelix.busserialarm.widget.NameSetDialog;
import com.garlelix.busserialarm.widget.TimeSetDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 创建动作组
 */

public class CreateActionActivity extends TitleActivity {
	
	/**
	 * Action files are stored directly in this folder, named by the user or by the filename from
	 * the launching Intent.
	 */
	public final static String FOLDER_NAME = "/mnt/sdcard/xArm/Actions";
	public final static String SUFFIX = "";
	
	protected ActionAdapter actionAdapter;    //动作列表适配器
    protected ListView actionList;            //显示动作列表
    private Button timeEditBtn;               //设置时间按键
    private Button motorOffBtn;               //舵机卸力按键
    private Button angleReadBtn;              //角度读取按键
    private Button runOnline;                 //在线运行动作按键
    private CheckBox cycleCheck;              //循环动作复选框
    
    public static final int NORMAL_MODE = 0;  //正常模式 
    public static final int PLAY_MODE = 1;    //预览模式
    
    public static final int MODIFY = 0;       //修改
    public static final int DELETE = 1;       //删除
    public static final int CHANGETIME = 2;   //修改时间
    public static final int COPY = 3; 
    public static final int PASTE = 4; 
    
    private BLEManager bleManager;
    
    /*处理蓝牙回调及线程发来的消息*/
    private Handler mHandler;
    /**
     * Time in milliseconds given to every row added or modified through message 22, and changed by
     * clickTime; rows already in the list keep their own times.
     */
    private int m_servoTime = 1000;          //舵机运行时间      
    private boolean isConnected = false;     //蓝牙连接标志位
    /**
     * Set by any add, delete, time change, paste or modify, and cleared by a successful save or a
     * file load; backSaveTips asks to save only while it is true and the list is not empty.
     */
    private boolean saveFile = false;        //保存文件标志位,主要针保存文件设置
    /**
     * Action-group number picked in ActNumDialog; downloadThread puts it in byte 4 of every
     * download packet.
     */
    private int actID = 0;                   //下载的动作组编号
    /**
     * Volatile because message 23 sets it on the UI thread while downloadThread polls it and
     * clears it between rows.
     */
    private volatile boolean getDownBack = false; //收到下载回复标志位
    /**
     * When true, together with modifyPos, message 22 replaces row modifyPos instead of appending;
     * -1 means no row is being modified.
     */
    private boolean modifyAction = false;    //修改动作
    private int modifyPos = -1;              //修改选择
    /**
     * Row currently being played or downloaded, written by the worker threads and read by message
     * 27; -1 means none and clears the highlight.
     */
    protected int curListId = -1;            //当前动作
    private int playAction = 0;              //从动作管理界面点击预览按键，从文件列表界面通过intent传递过来的数据确定
    private int downloadAction = 0;          //确定是否是执行下载界面跳转过来的
    protected boolean stopThread = false;    //停止执行的标志位
    protected boolean copyAction = false;    //拷贝动作
    
    /**
     * Clipboard for COPY/PASTE; setCopyStatus replaces it with a fresh ActionInfo, so later edits
     * to the copied row do not change it.
     */
    ActionInfo copyActionInfo = new ActionInfo();
    
    private String filename;                 //当前所选的动作组，组名
    private boolean isRunning = false;       //正在运行标志位
    private boolean isClick = true;          //点击标志位
    private boolean openSaveFile = false;    //动作组文件标志位
    
    /**
     * 未读取到角度时的占位值
     */
    public static int UNDEFINED_ANGLE = 21845;

    /**
     * Static, so every instance and any code outside this class share one array; message 22 treats
     * its contents as the latest angle reading, and clearCurrentAngles resets every slot to
     * UNDEFINED_ANGLE.
     */
    public static int[] currentAngles = new int[6];
    /**
     * Set by clickReadAct, realModifyAction and for the whole of downloadThread, and cleared by
     * message 22 and when downloadThread ends.
     */
    public static boolean waitAngleFlag = false;
    
    /**
     * 用于处理回调消息
     */
    class MsgCallBack implements Handler.Callback {

		/**
		 * Runs on the UI thread, so worker threads post numbered messages here and never touch
		 * views themselves; it returns true so the Handler does nothing more with the message.
		 */
		@Override
        public boolean handleMessage(Message msg) {
        	switch(msg.what){
	    		case 6: {
	    			isConnected = false;
	    	        showBluetoothView(2);	
	        		Toast.makeText(getBaseContext(), R.string.disconnect_tips_succeed, Toast.LENGTH_SHORT).show(); 		    	        		               	
	        		break;
	    		}
	        	// runOnlineThread posts 20 when it finishes without being stopped; with the cycle
	        	// box checked a new pass starts at once, otherwise the button and highlight are
	        	// reset (curListId is already -1 here).
	        	case 20: {
	    			if(cycleCheck.isChecked())
	    			{
	    				new Thread(new  runOnlineThread()).start();
	    			}
	    			else{
	    				runOnline.setText(getString(R.string.run_actions));
	    				actionAdapter.setSelectItem(curListId);
	    				isRunning = false;
	    				Toast.makeText(getBaseContext(), getString(R.string.action_run_over), Toast.LENGTH_SHORT).show(); 
	    			}
	    			
	    			break;
	    		}
	        	// Posted by runOnlineThread after stopThread ended the run; stopThread is reset
	        	// here so the next run is not stopped at once.
	        	case 21: {
	        		stopThread = false;
	        		isRunning = false;
	        		runOnline.setText(getString(R.string.run_actions));    			
	    			break;
	    		}
	        	// Turns the angle reading into a row: in modify mode row modifyPos gets
	        	// m_servoTime and the new angles, otherwise a row is appended. Clearing
	        	// currentAngles afterwards does not touch the row, because ActionInfo copies the
	        	// values into its own fields.
	        	case 22: {
	        		saveFile = true;
	        		waitAngleFlag = false;
	        		if(modifyAction)
	        		{
	        			actionAdapter.getItem(modifyPos).setTime(m_servoTime);
						actionAdapter.getItem(modifyPos).setAngles(currentAngles);
						warningLostInfo(currentAngles);
						clearCurrentAngles();
						actionAdapter.notifydata();
						cancelModifyStatus();	    			
	        			Toast.makeText(getBaseContext(), R.string.modify_sucess, Toast.LENGTH_SHORT).show(); 
	        		}else{
	        			actionAdapter.add(m_servoTime, currentAngles);
	        			warningLostInfo(currentAngles);
	        			clearCurrentAngles();
	        		}
	    			break;
	    		}
	        	// Acknowledgement of one download packet; downloadThread waits for this flag
	        	// before it moves to the next row.
	        	case 23: {
	        		getDownBack = true;  			
	    			break;
	    		}
	    		// 24 means the link dropped during download, 25 that every row was sent and
	    		// acknowledged, and 32 that one row went unanswered after all retries.
	    		case 24: {
	    			isRunning = false;
	    			Toast.makeText(getBaseContext(), R.string.disconnect_download_fail, Toast.LENGTH_SHORT).show(); 
	    			break;
	    		}
	    		case 25: {
	    			actionAdapter.setSelectItem(curListId);
	    			isRunning = false;
	    			Toast.makeText(getBaseContext(), R.string.download_sucess, Toast.LENGTH_SHORT).show(); 
	    			break;
	    		}
	    		// Posted by both worker threads before each row is sent, so the list scrolls to
	    		// and highlights the row being played or downloaded.
	    		case 27: {
	    			actionList.smoothScrollToPosition(curListId);
	    			actionAdapter.setSelectItem(curListId);

	    			break;
	    		}
	    		case 28: {
					Toast.makeText(getBaseContext(), R.string.send_erro_no_connected, Toast.LENGTH_SHORT).show();
	    			break;
	    		}
	    		case 32: {
	    			isRunning = false;
	    			Toast.makeText(getBaseContext(), R.string.down_load_timeout, Toast.LENGTH_SHORT).show(); 
	    			break;
	    		}   		
        	}    		
        	return true;
        }
	}
    /**
     * One action: a run time in milliseconds and six servo angles, where UNDEFINED_ANGLE marks a
     * servo whose angle is not known.
     */
    class ActionInfo {

		private int m_time;
        private int angle1,angle2,angle3,angle4,angle5,angle6;

        public ActionInfo() {
		}

        /**
         * An array of five or fewer entries leaves all six angles at 0; only the first six entries
         * are used.
         */
        public ActionInfo(int time, int[] angles) {
        	m_time  = time;
        	if(angles.length > 5)
        	{
        		angle1 = angles[0];
        		angle2 = angles[1];
        		angle3 = angles[2];
        		angle4 = angles[3];
        		angle5 = angles[4];
        		angle6 = angles[5]; 		
        	}
        }
        
        public void setTime(int time) {
        	m_time = time;
        }

        public int getTime() {
            return m_time;
        }
        
        /**
         * Copies the values, so the caller may reuse or clear the array afterwards; the array
         * needs at least six entries.
         */
        public void setAngles(int[] angles) {
        	angle1 = angles[0];
        	angle2 = angles[1];
        	angle3 = angles[2];
        	angle4 = angles[3];
        	angle5 = angles[4];
        	angle6 = angles[5];
        }

        /**
         * Builds a new array on every call, so changing the result does not change the action.
         */
        public int[] getAngles() {
            int[] angles = {angle1,angle2,angle3,angle4,angle5,angle6};
        	return angles;
        }
    }

	/**
	 * Backs the ListView with the in-memory list of actions; row order is play, download and file
	 * order, and selectItem is the highlighted row.
	 */
	class ActionAdapter extends BaseAdapter {
		private ArrayList<ActionInfo> actionInfoList;
		private Context context;
		private int selectItem = -1;
		private int fresh_screen = 0;
		
		public ActionAdapter(Context context) {
			this.context = context;
			this.actionInfoList = new ArrayList<ActionInfo>();
		}
		
		/**
		 * Appends a row, highlights it and scrolls the list to its end.
		 */
		public void add(int time, int[] angles)
		{
			ActionInfo actItem = new ActionInfo(time, angles);
			actionInfoList.add(actItem);
			selectItem = actionList.getCount();
			notifyDataSetChanged();
			actionList.smoothScrollToPosition(actionList.getCount() - 1);
		}
		
		/**
		 * Removing a row counts as an unsaved change, so saveFile is set here as well as by the
		 * callers of the other edits.
		 */
		public void remove(int pos)
		{
			saveFile = true;		//设置为保存标记
			actionInfoList.remove(pos);
			notifyDataSetChanged();
		}
		
		public void clear(){
			actionInfoList.clear();
			notifyDataSetChanged();
		}
		
		public void notifydata()
		{
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return actionInfoList.size();
		}

		@Override
		public ActionInfo getItem(int position) {
			return actionInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
			this.notifyDataSetChanged();
		}

		/**
		 * Reuses inflated rows through ViewHolder; each row shows its 1-based position, its time
		 * and each known angle, with unknown angles left blank.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.action_item, parent, false);
				holder = new ViewHolder();	
				holder.idLayout = (RelativeLayout)convertView.findViewById(R.id.id_layout);
				holder.timeLayout = (RelativeLayout)convertView.findViewById(R.id.time_Layout);
				holder.anglesLayout = (LinearLayout)convertView.findViewById(R.id.angles_layout);
				
				holder.indexView = (TextView) convertView.findViewById(R.id.action_id);
				holder.timeView = (TextView) convertView.findViewById(R.id.action_time);
				holder.anglesView[0] = (TextView) convertView.findViewById(R.id.action_angle1);
				holder.anglesView[1] = (TextView) convertView.findViewById(R.id.action_angle2);
				holder.anglesView[2] = (TextView) convertView.findViewById(R.id.action_angle3);
				holder.anglesView[3] = (TextView) convertView.findViewById(R.id.action_angle4);
				holder.anglesView[4] = (TextView) convertView.findViewById(R.id.action_angle5);
				holder.anglesView[5] = (TextView) convertView.findViewById(R.id.action_angle6);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ActionInfo actionInfo = actionInfoList.get(position);
			holder.indexView.setText(String.valueOf(position+1));
			holder.timeView.setText(String.valueOf(actionInfo.getTime()));
			int[] angles = actionInfo.getAngles();
			for(int i = 0; i < 6; i++)
			{
				if(angles[i] != UNDEFINED_ANGLE)
					holder.anglesView[i].setText(String.valueOf(angles[i]));
				else
					holder.anglesView[i].setText("");
			}
			
			// The highlight is repainted only while running or after a user click, so the worker's
			// selection updates show while a run is going.
			if(isRunning || isClick)
			{
				if (position == selectItem ) {
					holder.idLayout.setBackgroundColor(Color.parseColor("#FFD54F"));
	            }else {
	            	holder.idLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
	            }
				
				//当正处于执行时，且所有的动作执行完毕后执行
				if (position == (getCount() -1)  && isRunning &&(selectItem== -1)) {
					// Once a run is over (selectItem is -1) and the last row has been redrawn
					// twice, isRunning is cleared as a second way out of the running state,
					// besides the handler messages.
					fresh_screen++;
					if(fresh_screen >= 2)
					{
						fresh_screen = 0;
						isRunning = false;
					}
				}
			}

			return convertView;
		}

		class ViewHolder {
			RelativeLayout idLayout;
			RelativeLayout timeLayout;
			LinearLayout anglesLayout;
			TextView indexView;
			TextView timeView;
			TextView[] anglesView= new TextView[6];	
		}
	}
	
	/**
	 * A tap sends that row's known angles to the arm straight away as a preview; taps are ignored
	 * while a run or download is going.
	 */
	AdapterView.OnItemClickListener clickAction = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	if(!isRunning)
        	{
        		sendAngleCmd(actionAdapter.getItem(position));
        		actionAdapter.setSelectItem(position);
        		isClick = true;
        	}
        }
    };
    
    /**
     *长按手势 
     */
    AdapterView.OnItemLongClickListener longClickAction = new AdapterView.OnItemLongClickListener() {
        // Highlights the pressed row and, when nothing is running, opens the edit menu whose ids
        // match MODIFY, DELETE, CHANGETIME, COPY and PASTE; pos is final so the dialog callbacks
        // can use it.
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        	final int pos =  position;
        	actionAdapter.setSelectItem(position);
     		isClick = true;
        	
        	if(!isRunning)
        	{
        		ActionEditDialog.create(getBaseContext(), getFragmentManager(), copyAction, new ActionEditDialog.OnSetActNumClickListener() {
        			int currentTime = 0;
        			@Override
        			public void SetActNumClick(int id) {
        				switch (id){
    					case MODIFY:{				
    						modifyActionPos(pos);   						
    						break;
    					}
    					case DELETE: {
    						actionAdapter.remove(pos);
    						Toast.makeText(getBaseContext(), getString(R.string.delete_sucess), Toast.LENGTH_SHORT).show(); 
    						break;
    					}
    					// Opens the time dialog with the row's current time; only that row
    					// changes, not m_servoTime.
    					case CHANGETIME: {
    						currentTime = actionAdapter.getItem(pos).getTime();
    						TimeSetDialog.create(getBaseContext(), getFragmentManager(), currentTime, new TimeSetDialog.OnSetTimeClickListener() {
    							@Override
    							public void SetTimeClick(int time) {
    								actionAdapter.getItem(pos).setTime(time);
    								actionAdapter.notifydata();
    								saveFile = true;
    								Toast.makeText(getBaseContext(), getString(R.string.change_time_sucess), Toast.LENGTH_SHORT).show(); 
    							}
    						});
    						break;
    					}
    					case COPY: {
    						setCopyStatus(actionAdapter.getItem(pos));
    						Toast.makeText(getBaseContext(), getString(R.string.copy_sucess), Toast.LENGTH_SHORT).show(); 
    						break;
    					}
    					// Paste is ignored until something has been copied; it overwrites the
    					// pressed row's time and angles with the clipboard's.
    					case PASTE: {
    						if(copyAction)
    						{
    							saveFile = true;
        						actionAdapter.getItem(pos).setTime(copyActionInfo.getTime());
        						actionAdapter.getItem(pos).setAngles(copyActionInfo.getAngles());
        						actionAdapter.notifydata();
        						
        						Toast.makeText(getBaseContext(), getString(R.string.paste_sucess), Toast.LENGTH_SHORT).show(); 
    						}

    						break;
    					}
    					default:
    						break;
    				}   					
        			}
        		});

        	}
        	// Returns true so the long press is consumed and no ordinary click fires after it.
        	return true;
        }
    };

    /**
     * Registers the activity with SysApplication, builds the handler, sets up the title bar, list
     * and listeners, and reads the launch mode; the file itself is loaded later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_action);
        
        SysApplication.getInstance().addActivity(this);
        mHandler = new Handler(new MsgCallBack());	
        
        
        setTitle(R.string.create_action_title);
        showBackwardView(true);
        showForwardView(R.string.save_action,true);
        showDownloadView(true);
        
        //该动作组的每个舵机角度都是没有信息的。
        clearCurrentAngles();
        
        timeEditBtn = (Button) findViewById(R.id.time_edit);
        motorOffBtn = (Button) findViewById(R.id.motor_off);
        angleReadBtn = (Button) findViewById(R.id.read_action);
        actionList = (ListView) findViewById(R.id.action_list);
        cycleCheck = (CheckBox) findViewById(R.id.cycle_check);
        cycleCheck.setOnCheckedChangeListener(cycleChange);
        
        runOnline = (Button) findViewById(R.id.run_online);
        
        actionAdapter = new ActionAdapter(this);
        actionList.setAdapter(actionAdapter);
        actionList.setOnItemClickListener(clickAction);
        actionList.setOnItemLongClickListener(longClickAction);
        
        
        // playActions == 1 opens the named file for live play, and downloadActions == 1 opens it
        // for download; both take the name from the filename extra.
        Intent intentData =this.getIntent(); 
        
        playAction = intentData.getIntExtra("playActions", 0);
		if(playAction == 1){		
			//处理预览界面跳转过来的动作
			filename = intentData.getStringExtra("filename");
		}
		
		downloadAction = intentData.getIntExtra("downloadActions", 0);
		if(downloadAction == 1)
		{
			//处理执行下载界面跳转过来的动作
			filename = intentData.getStringExtra("filename");
		}
    }
    
    @Override
    public void onResume(){
    	super.onResume();   	
    	
    	// The handler is bound on every resume, so Bluetooth messages come to this activity again
    	// after returning from BluetoothActivity.
    	bleManager = BLEManager.getInstance();
        isConnected = bleManager.isConnected();
		bleManager.setHandler(mHandler);	
		
		if (isConnected) 
	        showBluetoothView(1);
	    else 
	        showBluetoothView(2);   
	    
	    // Cleared before a possible reload; showFileAct sets it again once a file loads, which
	    // makes the next save ask to overwrite that file.
	    openSaveFile = false;
	    
	    //带文件名跳转过来时，加载该动作组文件
        if( playAction == 1 || downloadAction==1)
        {
        	// showFileAct sets both flags back to 0, so the file loads and starts only on the
        	// first resume and not after later returns.
        	showFileAct();		
        }
        actionAdapter.notifydata();        

    }
    
    @Override
    protected void onBackward(View backwardView)
    {
    	backSaveTips();
    }
    
    @Override
    public void onBackPressed() {
		backSaveTips();
    }
    
    
    @Override
    protected void onDownload(View forwardView)
    {
    	downLoadActions();  	
    }
    
    @Override
    protected void onBluetooth(View bluetoothView)
    {
		//跳转到蓝牙连接界面
		MainActivity.targeMode = 1;		      	
    	Intent intent = new Intent(this,BluetoothActivity.class);
	    startActivity(intent);   	
    }
    
    @Override
    protected void onForward(View forwardView)
    {
    	doSaveFile(false);  	
    }
    
    /**
     * Asks whether to save only if there are rows and unsaved changes; otherwise it goes straight
     * back to MainActivity and finishes.
     */
    private void backSaveTips()
    {
    	if(actionList.getCount() > 0 && saveFile)
		{
    		AlertDialog.Builder builder=new AlertDialog.Builder(CreateActionActivity.this);  
    		builder.setMessage(getString(R.string.create_action_back_tips));  
    		builder.setPositiveButton(getString(R.string.dialog_yes2), new DialogInterface.OnClickListener() {  
    			@Override  
    			public void onClick(DialogInterface dialog, int which) {
    				doSaveFile(true);
    			}  
    		});  
    		
    		builder.setNegativeButton(getString(R.string.dialog_cancel2), new DialogInterface.OnClickListener() {  
    			@Override  
    			public void onClick(DialogInterface dialog, int which) {
    				startActivity(new Intent(getBaseContext(),MainActivity.class));
    				CreateActionActivity.this.finish();    				
    			}  
    		});  
    		
    		builder.create().show();   
		}
		else 
		{
			startActivity(new Intent(getBaseContext(),MainActivity.class));
			CreateActionActivity.this.finish();
		}
    	
    }
    
    /**
     * Three paths: an empty list only shows a tip; a list loaded from a file asks whether to
     * overwrite that file; anything else asks for a new name. exitflag only changes what the
     * cancel button of the overwrite dialog does.
     */
    private void doSaveFile(boolean exitflag)
	{
		//创建一个目录 
		File folder = new File(FOLDER_NAME); 
		if (!folder.exists()) 
			folder.mkdirs();  
		
		
		if(actionList.getCount() == 0)
		{
			Toast.makeText(getBaseContext(), getString(R.string.add_file_tips), Toast.LENGTH_SHORT).show();
		}
		else if(openSaveFile)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(CreateActionActivity.this);  
			builder.setMessage(getString(R.string.save_open_file));  
			builder.setPositiveButton(getString(R.string.dialog_yes2), new DialogInterface.OnClickListener() {  
    			@Override  
    			public void onClick(DialogInterface dialog, int which) {
    				// The old file is deleted first because saveFileExcue refuses a name that
    				// already exists.
    				File actFile = new File(FOLDER_NAME + "/" + filename);   
    				try {
    					actFile.delete();   					
    				} catch (Exception e) {
    					e.printStackTrace();    				
    				}
    				saveFileExcue(filename, true);
    			}  
    		});  
    		
    		builder.setNegativeButton(getString(R.string.dialog_cancel2), new DialogInterface.OnClickListener() {  
    			@Override  
    			public void onClick(DialogInterface dialog, int which) {
    				if(exitflag)
    				{
    					startActivity(new Intent(getBaseContext(),MainActivity.class));
    		            CreateActionActivity.this.finish();    					
    				}	
    			}  
    		});  
    		
    		builder.create().show(); 
		}
		else
		{
			// The name from the dialog gets SUFFIX appended, because suffixFlag is false.
			NameSetDialog.create(this, true, getFragmentManager(), new NameSetDialog.OnSetNameClickListener() {
				@Override
				public void SetNameClick(String filename) {
					saveFileExcue(filename , false);
				}
			});
		} 		
	}
    
    /**
     * Writes a new file and refuses an existing one. Layout: a 16-byte header holding the row
     * count little-endian at bytes 6 and 7, then 14 bytes per row. For example, two rows give a
     * header with byte 6 = 2 and a file of 16 + 28 = 44 bytes.
     */
    private void saveFileExcue(String filename, boolean suffixFlag)
    {   	
    	File actFile = null;
    	if(suffixFlag)
    		actFile = new File(FOLDER_NAME + "/" + filename);
    	else
    		actFile = new File(FOLDER_NAME + "/" + filename + SUFFIX);
		
		if(!actFile.exists())
		{
			try {
				actFile.createNewFile();
				
				try { 
					// The file was just created empty, so opening it in append mode writes from
					// its start.
					FileOutputStream fos = new FileOutputStream(actFile, true);
					byte[] fileHead = new byte[16];
					fileHead[6] = (byte)(actionList.getCount() & 0xFF);
					fileHead[7] = (byte)((actionList.getCount() >> 8) & 0xFF);
					fos.write(fileHead);
					
					for(int i = 0; i < actionList.getCount(); i++)
					{
						// Record layout: time low and high byte, then each of the six angles low
						// and high byte. For example, time 1000 is written as 0xE8, 0x03. Only the
						// low 16 bits of each value are kept.
						byte[] actItem = new byte[14];
						int time = actionAdapter.getItem(i).getTime();
						int[] angles = actionAdapter.getItem(i).getAngles();
						
						actItem[0] = (byte)(time & 0xFF);
			            actItem[1] = (byte)((time >> 8) & 0xFF);
			            for(int j = 0; j < 6; j++)
			            {
			            	actItem[2+j*2] = (byte)(angles[j] & 0xFF);
			            	actItem[3+j*2] = (byte)((angles[j] >> 8) & 0xFF);
			            }
						fos.write(actItem);
					}																		
					fos.close(); 
					// Cleared only once the whole file has been written, so a failed write still
					// counts as unsaved.
					saveFile = false;
					Toast.makeText(getBaseContext(), getString(R.string.create_file_sucess), Toast.LENGTH_SHORT).show(); 					
				} catch (Exception e) {
					Toast.makeText(getBaseContext(), getString(R.string.create_file_fail), Toast.LENGTH_SHORT).show(); 
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(), getString(R.string.create_file_fail), Toast.LENGTH_SHORT).show(); 
			}     			
		}
		else
		{
			Toast.makeText(getBaseContext(), getString(R.string.find_same_file), Toast.LENGTH_LONG).show();			
		}
    }
    
    
    /**
     * Needs a connection and at least one row; the download then runs on a background thread with
     * the group number picked in the dialog.
     */
    private void downLoadActions() 
    {
    	if(commenStatusTips())
    	{
    		ActNumDialog.create(this, getFragmentManager(), new ActNumDialog.OnSetActNumClickListener() {
	    		
	    		@Override
	    		public void SetActNumClick(int id) {
	    			actID = id;
	    			new Thread(new downloadThread()).start();			
	    		}
	    	});
    	}	
    }
    
    public void setModifyStatus(boolean flag, int pos)
    {
    	modifyAction = flag; 
    	modifyPos = pos;
    }
    
    public void cancelModifyStatus()
    {
    	modifyAction = false;
    	modifyPos = -1;
    }
    
    /**
     * Copies through the constructor, so the clipboard keeps its own values apart from the list
     * row.
     */
    public void setCopyStatus(ActionInfo actionItem)
    {
    	copyActionInfo = new ActionInfo(actionItem.getTime(), actionItem.getAngles());
    	copyAction = true;
    }
    
    public void cancelCopyStatus()
    {
    	copyAction = false;
    }
    
    //通用状态提示
    private boolean commenStatusTips()
    {
    	// The connection is checked before the row count, so with no connection only the
    	// connection tip is shown.
    	boolean flag = false;
    	if(!isConnected) 
    		Toast.makeText(getBaseContext(), getString(R.string.send_tips_no_connected), Toast.LENGTH_SHORT).show();	
    	else if(actionList.getCount() == 0)
    		Toast.makeText(getBaseContext(), getString(R.string.add_file_tips), Toast.LENGTH_SHORT).show();
    	else flag = true;
    	
    	return flag;
    }
    
    /**
     * intent传递过来的动作组文件名确定后，打开文件的过程
     */
    private void showFileAct()
    {
    	// The list is cleared and marked saved before reading, so a load that fails leaves an
    	// empty list.
    	actionAdapter.clear();   
		saveFile = false;
		
		File actFile = new File(FOLDER_NAME + File.separator + filename);
		if(actFile.exists())
		{
	        try {
				FileInputStream fis=new FileInputStream(actFile);
				// 30 bytes is the 16-byte header plus one 14-byte record, the smallest file that
				// holds an action.
				if(actFile.length() >= 30) 		//至少有一个动作
				{
					// The whole file is read in one call into a buffer of its full length.
					byte[] buff = new byte[(int) actFile.length()];
					try {
						fis.read(buff);
						fis.close();
						
						// The row count comes from the header, not from the file length; a count
						// larger than the records present throws on indexing, and the catch below
						// shows the failure toast.
						int actionNums = getDByteValue(buff[6], buff[7]);
						for(int k = 0; k < actionNums; k++) 
						{
							int[] angles = new int[6];
							// Row k starts at 16 + 14k: time at offsets 0 and 1, then servo i's
							// angle at offsets 2 + 2i and 3 + 2i.
							int time = getDByteValue(buff[k*14+16], buff[k*14+16+1]);
							for(int i = 0 ; i < angles.length; i++)
								angles[i] = getDByteValue(buff[k*14+18+i*2], buff[k*14+19+i*2]);
							
							//一个动作数据显示
							actionAdapter.add(time, angles);
						}
						
						// Once loaded, a file opened for download starts the download flow, and a
						// file opened for preview starts playing at once.
						if(downloadAction == 1)
						{	
							downLoadActions();
							Toast.makeText(this, getString(R.string.down_action_success), Toast.LENGTH_SHORT).show();
						}
						else 
						{
							onRunOnline();
							Toast.makeText(this, getString(R.string.play_action_success), Toast.LENGTH_SHORT).show();
						}
						
						openSaveFile = true;
					} catch (Exception e) {
						e.printStackTrace();
						fis.close();
						Toast.makeText(this, getString(R.string.play_action_fail), Toast.LENGTH_SHORT).show();						
					}						
				}
				else	
				{
					fis.close();
					Toast.makeText(this, getString(R.string.play_action_fail), Toast.LENGTH_SHORT).show();
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}   	
		}
		// Reset even when the file is missing or bad, so onResume does not try again.
		playAction = 0;
		downloadAction = 0;
    }
    
    /**
     * 低字节、高字节合成数值，超过1000的限制为1000
     */
    private int getDByteValue(byte lowData, byte highData) {
		// Joins a low and a high byte into a value and caps it at 1000, except UNDEFINED_ANGLE,
		// which passes through. For example, 0xE8 and 0x03 give 3*256 + 232 = 1000, and 0x00 and
		// 0x04 give 1024, capped to 1000.
		int highbyte = 0;
		int lowbyte = 0;
		int high = 0;
		int returnValue = 0;
		// A high byte of 0x80 or more is negative as a Java byte, and the method returns 0 for it.
		if (highData < 0) {
			return 0;
		} else {
			highbyte = highData & 0xff;
			lowbyte = lowData & 0xff;
			high = (highbyte * 256) & 0xFFFF;
			returnValue = high + lowbyte;
			
			if(returnValue > 1000 && returnValue != UNDEFINED_ANGLE) 
				returnValue = 1000;
		}
		return returnValue;
	}
    
    
    public void onRun(View v)
	{
		onRunOnline();
	}

	/**
	 * The button label holds the run state: "run" starts runOnlineThread and changes the label to
	 * "stop", and "stop" sets stopThread, which the thread checks only between rows.
	 */
	public void onRunOnline()
	{
		if(actionList.getCount() == 0)
			Toast.makeText(this, getString(R.string.add_file_tips), Toast.LENGTH_SHORT).show();
		else
		{	
			if(runOnline.getText().toString().equals(getString(R.string.run_actions)))
			{
				runOnline.setText(getString(R.string.stop_run));
				new Thread(new  runOnlineThread()).start();
			}
			else if(runOnline.getText().toString().equals(getString(R.string.stop_run)))
			{
				// The row already sent finishes its sleep before the thread sees the flag, so
				// stopping can take up to that row's time.
				stopThread = true; 
				runOnline.setText(getString(R.string.run_actions));
			}
			else
			{
				//这种情况基本不会执行
				stopThread = true; 
				runOnline.setText(getString(R.string.run_actions));		
			}	
		}
	}
	
	CompoundButton.OnCheckedChangeListener cycleChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	
        }
    };
    
    
  	public void clickTime(View v)
  	{
  		// The chosen time becomes the default for later rows added or modified through message 22
  		// and is shown on the button.
  		TimeSetDialog.create(this, getFragmentManager(), m_servoTime, new TimeSetDialog.OnSetTimeClickListener() {
  			@Override
  			public void SetTimeClick(int time) {
  				m_servoTime = time;
  				timeEditBtn.setText(String.valueOf(m_servoTime) + "");
  			}
  		});
  	}
  	
  	/**
  	 * Sends a fixed command only after the user confirms; cancel does nothing.
  	 */
  	public void clickMotorOff(View v)
  	{
  		AlertDialog.Builder builder=new AlertDialog.Builder(this);  
		builder.setMessage(getString(R.string.motor_off_tips));  
		builder.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {  
  			@Override  
  			public void onClick(DialogInterface dialog, int which) {
  				cmdSend(new byte[] {0x55, 0x55, 0x09, 0x14, 0x06, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06}, 100);
  			}  
  		});  
	
		builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {
				
			}  
		});  		
		builder.create().show(); 		
  	}
  	
  	public void clickReadAct(View v)
  	{
  		// waitAngleFlag is set after the request is queued; message 22 clears it when it turns the
  		// reply into a new row.
  		cmdSend(new byte[] {0x55, 0x55, 0x09, 0x15, 0x06, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06}, 100);
  		waitAngleFlag  = true;
  	}
	
    
  	/**
  	 * 发送数据，超过20字节时分两包发送
  	 */
	private void cmdSend(byte[] byteArray, int delayTime) {
		// With no connection nothing is sent; message 28 makes the handler show a not-connected
		// toast.
		if (!isConnected) 
		{	
			Message message = new Message();
			message.what = 28;
			mHandler.sendMessage(message);		
		} else {
			int sendTimes = 1;
			int send1Length = byteArray.length;
			int send2Length = 0;

			// Packets of more than 20 bytes go out as two sends: the first 20 bytes, then length %
			// 20 bytes. A 25-byte angle packet is sent as 20 + 5, and a 28-byte download packet as
			// 20 + 8.
			if (byteArray.length > 20) {
				sendTimes = 2;
				send1Length = 20;
				send2Length = byteArray.length % 20;
			}

			for (int i = 0; i < sendTimes; i++) {
				int sendLength = 0;
				if (i == 0) {
					sendLength = send1Length;
				} else {
					sendLength = send2Length;
					// Only the first part is queued with the caller's delay; the second part gets
					// 0.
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
	}
	
	/**
	 * Builds a move packet holding only servos with known angles; when all six are unknown nothing
	 * is sent.
	 */
	private void sendAngleCmd(ActionInfo actionItem)
	{
		int time = actionItem.getTime();
		int[] angles = actionItem.getAngles();
		
		int validNum = 0, j =0;
		
		for(int i = 0 ; i < 6;  i++)
			if(angles[i] != UNDEFINED_ANGLE) validNum++;
		if(validNum != 0)
		{   		
			// Size is 7 header bytes plus 3 per servo, and the length byte is 3n + 5, two less
			// than the size. For example, two known servos give 13 bytes with a length byte of 11.
			byte[]  data =  new byte[7 + validNum*3];
			data[0] = 0x55;
			data[1] = 0x55;
		    data[2] = (byte)(validNum*3+5); 			//len
		    data[3] = 0x03; 						//cmd
		    data[4] = (byte)validNum;                   //数量
		    data[5] = (byte)(time & 0xFF); 	            //实际时间
			data[6] = (byte)(time >> 8 & 0xFF);
		    
		    for(int i = 0 ; i < 6;  i++)
		    {
		    	if(angles[i] != UNDEFINED_ANGLE)
		    	{
		    		// Each entry is servo number (1 to 6), angle low byte, angle high byte; j
		    		// packs the entries together so skipped servos leave no gaps.
		    		data[7+j*3] = (byte)(i+1);	
		    		data[8+j*3] = (byte)(angles[i] & 0xFF); 
		    		data[9+j*3] = (byte)((angles[i] >> 8) & 0xFF);
		    		j++;
		    	}
		    }
		    cmdSend(data, 50);
		}    	
	}
	
	/**
	 * Same packing as sendAngleCmd, but with three more header bytes: group number, total row
	 * count and this row's index. Each is cut to one byte.
	 */
	private void sendDownLoadCmd(ActionInfo actionItem, int curID, int total, int actnum)
	{
		int time = actionItem.getTime();
		int[] angles = actionItem.getAngles();
		
		int validNum = 0, j =0;
		
		for(int i = 0 ; i < 6;  i++)
			if(angles[i] != UNDEFINED_ANGLE) validNum++;
		if(validNum != 0)
		{   		
			// Size is 10 plus 3 per known servo and the length byte is 3n + 8; six known servos
			// give 28 bytes.
			byte[]  data =  new byte[10 + validNum*3];
			data[0] = 0x55;
			data[1] = 0x55;
		    data[2] = (byte)(validNum*3+8); 			//len
		    data[3] = 0x19; 						//cmd
		    data[4] = (byte)actnum; 
		    data[5] = (byte)total; 						//总动作数量
		    data[6] = (byte)curID; 						//当前动作序号
		    data[7] = (byte)validNum;                   //num
		    data[8] = (byte)(time & 0xFF); 	            //actual time
			data[9] = (byte)(time >> 8 & 0xFF);
		    
		    for(int i = 0 ; i < 6;  i++)
		    {
		    	if(angles[i] != UNDEFINED_ANGLE)
		    	{
		    		data[10+j*3] = (byte)(i+1);	
		    		data[11+j*3] = (byte)(angles[i] & 0xFF); 
		    		data[12+j*3] = (byte)((angles[i] >> 8) & 0xFF);
		    		j++;
		    	}
		    }
		    cmdSend(data, 50);
		} 
	}
	
	/**
	 * Modifying takes two confirmations: the first sends the same fixed command as clickMotorOff,
	 * and the second asks for the angle read that message 22 writes into row pos.
	 */
	public void modifyActionPos(final int pos)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);  
		builder.setMessage(getString(R.string.modify_actions_tips));  
		builder.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {  
  			@Override  
  			public void onClick(DialogInterface dialog, int which) {
  				cmdSend(new byte[] {0x55, 0x55, 0x09, 0x14, 0x06, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06}, 100);
  				realModifyAction(pos);
  			}  
  		});  
	
		builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {
				
			}  
		});  		
		builder.create().show(); 
	}
	
	public void realModifyAction(final int pos)
	{
		AlertDialog.Builder builder1=new AlertDialog.Builder(this);  
		builder1.setMessage(getString(R.string.modify_actions_tips2));
		builder1.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {  
  			@Override  
  			public void onClick(DialogInterface dialog, int which) {
  				// Modify mode is set before the read is sent, so when message 22 arrives it
  				// replaces row pos instead of appending a new row.
  				setModifyStatus(true, pos);
  				cmdSend(new byte[] {0x55, 0x55, 0x09, 0x15, 0x06, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06}, 100);
  				waitAngleFlag  = true;
  			}  
  		});  
	
		builder1.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {
				
			}  
		});  		
		builder1.create().show(); 
	}
	
	
	/**
	 * Sends each row in turn and waits for its acknowledgement (message 23 sets getDownBack)
	 * before going on; waitAngleFlag stays set for the whole transfer.
	 */
	public class downloadThread implements Runnable {
		@Override
		public void run() {
			waitAngleFlag = true;
			boolean downStatus = true;		
			int total = actionList.getCount();
			int k = 0;
			int retryTimes = 20;		
			// isConnected is cleared on the UI thread by message 6, which ends the loop after a
			// disconnect.
			for(int i = 0; i < total && isConnected; i++)
			{
				isRunning = true;
				curListId = i;
				
				Message message = new Message();
				message.what = 27;
				mHandler.sendMessage(message);
				
				ActionInfo actionItem = actionAdapter.getItem(i);
				sendDownLoadCmd(actionItem, i, total, actID);
				k = 0;
				
				try {
					// After the first send it waits 100 ms, then resends every 300 ms up to 20
					// times, so one row waits about 6.1 seconds at most. An acknowledgement
					// received in the first 100 ms skips the resends.
					Thread.sleep(100);
					while(!getDownBack && k<retryTimes)
					{
						k++;
						sendDownLoadCmd(actionItem, i, total, actID);
						Thread.sleep(300);
					}
					// The flag is cleared after each acknowledgement so the next row waits for its
					// own reply; running out of retries stops the whole download.
					if(getDownBack)
						getDownBack = false;
					else if(k == retryTimes)
					{
						downStatus = false;
						break;
					}
				} catch (Exception e) {
					downStatus = false;
					e.printStackTrace();
				}		
			}	
			// Disconnection is checked before the retry result, so a drop during retries reports
			// 24 and not 32.
			Message message = new Message();
			if(!isConnected)
				message.what = 24;
			else if(!downStatus)
				message.what = 32;
			else message.what = 25;
			
			// Set to -1 before the message is posted, so the handler's setSelectItem clears the
			// highlight.
			curListId = -1;
			mHandler.sendMessage(message);
			
			waitAngleFlag = false;
		}	
	} 
	
	
	/**
	 * Plays the rows once in order, sending each row's angles and then sleeping for that row's
	 * time so the arm can finish the move before the next row.
	 */
	public class runOnlineThread implements Runnable {
		@Override
		public void run() {
			for(int i = 0; i < actionList.getCount(); i++)
			{
				// Checked before each row, so a stop takes effect only between rows.
				if(stopThread) break;
				isRunning = true;
				
				curListId = i;
				Message message = new Message();
				message.what = 27;
				mHandler.sendMessage(message);
				
				ActionInfo actionItem = actionAdapter.getItem(i);
				sendAngleCmd(actionItem);
				try {
					Thread.sleep(actionItem.getTime());
				} catch (Exception e) {
					e.printStackTrace();
				}		
			}	
			// 20 lets the handler loop again if the cycle box is checked; 21 tells it the run was
			// stopped.
			Message message = new Message();
			if(!stopThread)
				message.what = 20;
			else  message.what = 21;
			curListId = -1;
			mHandler.sendMessage(message);
		}	
	} 
	
	/**
	 * Every slot is set to UNDEFINED_ANGLE, so a servo that does not answer the next read shows as
	 * unknown, is skipped in packets and is listed by warningLostInfo.
	 */
	public void clearCurrentAngles()
	{
		for(int i = 0; i < currentAngles.length; i++)
			currentAngles[i] = UNDEFINED_ANGLE;
	}
	
	/**
	 * Lists the servos with unknown angles in one long toast, numbered from 1 and joined with
	 * commas. For example, unknown slots 1 and 4 give the servo label, then "2,5", then the
	 * lost-info text; nothing is shown when every angle is known.
	 */
	public void warningLostInfo(int[] angles)
	{  	
		String lostServo = getString(R.string.servo);
		boolean lostInfo = false;
 		for(int i = 0; i < angles.length; i++)
 		{
 			if(angles[i] == UNDEFINED_ANGLE)
 			{
 				if(lostInfo)
 				{
 					lostServo += ",";
 				}
 				lostInfo = true;
 				lostServo += String.valueOf(i+1);
 			}
 		}
 		lostServo += getString(R.string.servo_info_lost);
 		if(lostInfo)
 			Toast.makeText(this, lostServo, Toast.LENGTH_LONG).show();
	}
}
