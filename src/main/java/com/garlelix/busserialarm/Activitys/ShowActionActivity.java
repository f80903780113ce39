/*
 * Lists the saved action-group files in a fixed Actions directory, reads each file's header to add
 * up the durations of its action records, and shows every name with its total as mm:ss in a list.
 * onCreate builds the adapter and fills it once through showFileList. onResume refreshes the
 * cached connection flag from BLEManager, and the play and download buttons on each row check that
 * flag before they start CreateActionActivity with the chosen file name. A long press on a row
 * opens a naming dialog that renames the file on disk and then the matching adapter entry, while
 * the row's delete button asks for confirmation and then removes both.
 */
package com.garlelix.busserialarm.Activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.garlelix.busserialarm.connect.BLEManager;
import com.garlelix.busserialarm.widget.NameSetDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ShowActionActivity extends TitleActivity{
	private ListView fileListView;
	private File[] actionFile;
	private ActionAdapter actionAdapter;
	
	/**
	 * Set only in onResume and read by the play and download buttons, so it does not change while
	 * the screen stays in the foreground.
	 */
	private boolean isConnected;
	private BLEManager bleManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_show_action);
		
		SysApplication.getInstance().addActivity(this);
		
		setTitle(R.string.my_action_title);
		
		showBackwardView(true);
		
		fileListView = (ListView)findViewById(R.id.fileList);
		actionAdapter = new ActionAdapter(this);
		fileListView.setAdapter(actionAdapter);
		fileListView.setOnItemClickListener(clickAction);
		fileListView.setOnItemLongClickListener(longClickAction);
		// The list is loaded only here, so resuming does not reload it, and files added elsewhere
		// appear only when the activity is created again.
		showFileList();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		bleManager = BLEManager.getInstance();
		
		isConnected = bleManager.isConnected();
	    // Icon state 1 shows the connected icon and 2 the disconnected one, as defined in
	    // TitleActivity.showBluetoothView.
	    if(isConnected)
        {
        	showBluetoothView(1);
        }else
        {
        	showBluetoothView(2);
        }
	}
	
	@Override
	protected void onBluetooth(View bluetoothView)
	{
		MainActivity.targeMode = 2;
		Intent intent = new Intent(this, BluetoothActivity.class);
		startActivity(intent);
		// Because this activity finishes, the file list is rebuilt by onCreate the next time it is
		// opened.
		finish();
	}
	
	@Override
	protected void onBackward(View backwardView) {
		Intent intent=new Intent(this, MyActionActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void showFileList()
	{
		//获取所有的动作
		long actionTime = 0;
		// If this directory does not exist or cannot be listed, nothing is added and the list stays
		// empty.
		File folder = new File(CreateActionActivity.FOLDER_NAME);
		if(folder.exists())
		{
			actionFile = folder.listFiles();
			for(int i=0; actionFile != null && i<actionFile.length; i++)
			{
				try
				{
					FileInputStream in = new FileInputStream(actionFile[i]);
					long fileLen = actionFile[i].length();
					// Files shorter than 30 bytes are skipped and never listed.
					if(fileLen>=30)
					{
						byte[] buffer = new byte[(int) fileLen];
						try {
							in.read(buffer);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						// Close the input stream
						in.close();
						
						// Number of actions is a little-endian word at offset 6
						int highbyte1 = buffer[7]&0x00FF;
						int lowbyte1 = buffer[6]&0x00FF;
						// Example: buffer[6]=0x2C and buffer[7]=0x01 give 1*256+44 = 300 action
						// records.
						long num = (highbyte1*256)&0xFFFF;
						long actionNums = num+lowbyte1;
						
						// Each 14-byte action record starts at offset 16 with its duration
						for(int k=0; k<actionNums; k++)
						{
							// Record k keeps its duration low byte at 16+14k and high byte at
							// 17+14k; for k=2 those are bytes 44 and 45, and low 0xE8 with high
							// 0x03 gives 1000. A count that reaches past the buffer throws, the
							// outer catch handles it, and that file is skipped.
							int time_h = buffer[1+16+k*14]&0x00FF;
							int time_l = buffer[0+16+k*14]&0x00FF;
							int time = ((time_h * 256)&0xFFFF)+time_l;
							actionTime+=time;
						}
						
						FileInfo fileInfo = new FileInfo(actionFile[i].getName(), actionTime);
						actionAdapter.add(fileInfo);
						// actionTime is declared outside the file loop, so it is reset here to
						// start the next file's total at zero.
						actionTime = 0;
					}
					else
					{
						in.close();
					}
				}catch(Exception e)
				{
					// A read or parse failure skips only the current file, and the loop goes on
					// with the next one.
					e.printStackTrace();
					actionTime = 0;
				}
			}
		}
	}
	
	
	/**
	 * A short tap does nothing; all actions come from the row buttons and the long press.
	 */
	AdapterView.OnItemClickListener clickAction = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			
		}
		
	};
	
	
	AdapterView.OnItemLongClickListener longClickAction = new AdapterView.OnItemLongClickListener()
	{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// Rename checks run in this order: same name gives a toast, an existing target gives a
			// toast, otherwise renameTo is tried. If the old file has already vanished, nothing
			// happens and no message is shown. position is captured at the moment of the long
			// press.
			NameSetDialog.create(getBaseContext(), false, getFragmentManager(), new NameSetDialog.OnSetNameClickListener()
			{

				@Override
				public void SetNameClick(String filename) {
					FileInfo fileInfo = actionAdapter.getItem(position);
					if(TextUtils.equals(fileInfo.getFileName(), filename))
					{
						Toast.makeText(getBaseContext(), getString(R.string.renam_same), Toast.LENGTH_SHORT).show();
					}else
					{
						File newFile = new File(CreateActionActivity.FOLDER_NAME + File.separator + filename);
						if(newFile.exists())
						{
							Toast.makeText(getBaseContext(), getString(R.string.renam_same_exist), Toast.LENGTH_SHORT).show();
						}else
						{	
							File oldFile = new File(CreateActionActivity.FOLDER_NAME + File.separator + fileInfo.getFileName());
							if(oldFile.exists())
							{
								try{
									if(oldFile.renameTo(newFile))
									{
										// Only the entry's name changes; its duration and list
										// position stay the same.
										actionAdapter.updataName(position, filename);
										Toast.makeText(getBaseContext(), getString(R.string.rename_sucess), Toast.LENGTH_SHORT).show();
									}else
									{
										Toast.makeText(getBaseContext(), getString(R.string.rename_fail), Toast.LENGTH_SHORT).show();
									}
								}catch(Exception e) 
								{
									e.printStackTrace();
									Toast.makeText(getBaseContext(), getString(R.string.rename_fail), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}
				
			});
			// Returning true consumes the long press, so the item click listener is not also
			// triggered.
			return true;
		}
		
	};
	
		
	/**
	 * Holds the FileInfo rows in the order they were added. Every change calls
	 * notifyDataSetChanged so the ListView redraws.
	 */
	class ActionAdapter extends BaseAdapter
	{
		private ArrayList<FileInfo> filesName;
		/**
		 * Stores the row chosen for deletion when the confirm dialog opens, and the dialog's yes
		 * button reads it; it stays -1 until a delete is first requested.
		 */
		public int curPos = -1;
		
		private Context context;

		public ActionAdapter(Context c)
		{
			context = c;
			filesName = new ArrayList<FileInfo>();
		}
		
		public void add(FileInfo fileinfo)
		{
			// FileInfo does not override equals, so contains compares object identity, and only
			// adding the same instance again is ignored.
			if(!filesName.contains(fileinfo))
			{
				filesName.add(fileinfo);
				notifyDataSetChanged();
			}

		}
		
		public void remove(int pos)
		{
			filesName.remove(pos);
			notifyDataSetChanged();
		}
	
		public void updataName(int pos, String name)
		{
			filesName.get(pos).setFileName(name);
			notifyDataSetChanged();
		}
		
		public void clear()
		{
			filesName.clear();
			notifyDataSetChanged();
		}
	
		
		//删除单个文件
		public void deleteSelectFile(int pos)
		{
			curPos = pos;
			AlertDialog.Builder builder = new AlertDialog.Builder(context); 
			builder.setMessage(getString(R.string.delete_file_confirm));
        	builder.setPositiveButton(getString(R.string.dialog_yes2), new DialogInterface.OnClickListener() {	
    		@Override				
    		public void onClick(DialogInterface dialog, int which) {						
    			FileInfo fileInfo = filesName.get(curPos);
        		File f = new File(CreateActionActivity.FOLDER_NAME + File.separator + fileInfo.getFileName());
    			// If the file is already gone, the dialog closes and the list stays unchanged.
    			if(f.exists()) 
    			{
    				try{
    					if(f.delete())
    					{
    						remove(curPos);
    						Toast.makeText(context, getString(R.string.delete_sucess), Toast.LENGTH_SHORT).show();
    					}else
    					{
    						Toast.makeText(context, getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
    					}
    				}catch(Exception e) {
    					e.printStackTrace();
    					Toast.makeText(context, getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
    				}
    			}
				}				
    		});

	        builder.setNegativeButton(getString(R.string.dialog_cancel2), new DialogInterface.OnClickListener(){
			@Override
				public void onClick(DialogInterface dialog, int which) {		
				}     					
			});  
	        builder.create().show(); 
		}
	
		
		/**
		 * Caches a row's child views on the row through setTag, so recycled rows skip
		 * findViewById.
		 */
		class ViewHolder
		{	
			TextView titleView;
			TextView contentView;
			ImageButton deleteBtn;
			ImageButton downLoadBtn;
			ImageButton playActionBtn;
		}
		
		@Override
		public int getCount() {		
			return filesName.size();
		}
		
		@Override
		public FileInfo getItem(int position) {	
			return filesName.get(position);
		}

		@Override	
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// A new holder is created on every call but is replaced by the tagged one when
			// convertView is recycled.
			ViewHolder holder = new ViewHolder();
			if(v == null) 
			{
				LayoutInflater mInflater = LayoutInflater.from(context);
				v = mInflater.inflate(R.layout.file_list_show, parent, false);
				holder.titleView = (TextView)v.findViewById(R.id.item_file_title);
				holder.contentView = (TextView)v.findViewById(R.id.item_file_content);
				holder.deleteBtn = (ImageButton)v.findViewById(R.id.item_file_delete);
				holder.playActionBtn = (ImageButton)v.findViewById(R.id.play_action);
				holder.downLoadBtn = (ImageButton)v.findViewById(R.id.download_action);
				v.setTag(holder);
			}else
			{
				holder = (ViewHolder)v.getTag();
			}

			FileInfo fileInfo = filesName.get(position);
			String title = fileInfo.getFileName();
			holder.deleteBtn.setVisibility(View.VISIBLE);
			holder.titleView.setText(title);
			//获取当前动作的总时长
			long time = fileInfo.getActionTime();
			
			// Treats time as milliseconds. Example: 125000 gives minute 2 and second
			// (125000-120000)/1000 = 5, shown as "02:05"; 100 minutes or more print with three
			// digits.
			int minute = (int)(time/1000/60);
			int second = (int)(time - minute*60*1000)/1000;
			
			String minuteStr = new String();
			String secondeStr = new String();
			String showTimeStr = new String();
			
			if(minute<10)
			{
				minuteStr+="0";
			}
			minuteStr+=String.valueOf(minute);
			
			if(second<10)
			{
				secondeStr+="0";
			}
			secondeStr+=String.valueOf(second);
			
			showTimeStr+=minuteStr;
			showTimeStr+=":";
			showTimeStr+=secondeStr;
			
			holder.contentView.setText(getString(R.string.dur_time)+showTimeStr);
			// Each button stores its row position in its tag and the listeners read it at click
			// time, so a recycled row acts on the row it currently shows.
			holder.deleteBtn.setTag(position);
			holder.downLoadBtn.setTag(position);
			holder.playActionBtn.setTag(position);
			
			holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					deleteSelectFile(pos);
				}
			});
			
			holder.downLoadBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Uses the connection state cached in the last onResume.
					if(!isConnected)
					{
						Toast.makeText(getBaseContext(), getString(R.string.send_tips_no_connected), Toast.LENGTH_SHORT).show();
					}else
					{
						int pos = (Integer) v.getTag();
						FileInfo fileInfo = filesName.get(pos);
						Intent targetActivity = new Intent(getBaseContext(), CreateActionActivity.class);
						// The extra key "downloadActions" tells CreateActionActivity to download,
						// and "filename" names the file inside the Actions directory.
						targetActivity.putExtra("downloadActions", 1);
						targetActivity.putExtra("filename", fileInfo.getFileName());
						startActivity(targetActivity);
					}
				}
			});
			
			holder.playActionBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!isConnected)
					{
						Toast.makeText(getBaseContext(), getString(R.string.send_tips_no_connected), Toast.LENGTH_SHORT).show();
					}else
					{
						int pos = (Integer) v.getTag();
						FileInfo fileInfo = filesName.get(pos);
						Intent targetActivity = new Intent(getBaseContext(), CreateActionActivity.class);
						// Same as download except that the flag key is "playActions".
						targetActivity.putExtra("playActions", 1);
						targetActivity.putExtra("filename", fileInfo.getFileName());
						startActivity(targetActivity);
					}
				}
			});
			return v;

		}
		
	}
	
	//动作组描述信息
	class FileInfo
	{
		/**
		 * fileName is the bare name inside the Actions directory and is used to rebuild full
		 * paths; actionTime is the summed record duration, which getView reads as milliseconds.
		 */
		private String fileName;
		private long actionTime;
		
		public FileInfo(){}
		public FileInfo(String f, long time){
			this.fileName = f;
			this.actionTime = time;
		}
		
		//设置当前动作组的文件名
		public void setFileName(String s){
			this.fileName = s;
		}
		
		//获取当前动作组的文件名
		public String getFileName(){
			return this.fileName;
		}
		
		//设置当前动作组的动作时长
		public void setActionTime(long time){
			this.actionTime = time;
		}
	
		//获取当前动作组的动作时长
		public long getActionTime(){
			return this.actionTime;
		}
		
	}
	
}
