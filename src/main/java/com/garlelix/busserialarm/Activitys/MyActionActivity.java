/*
 * Shows how many saved action files exist and links to the screens that list them and to the about
 * page. Each onResume counts the entries in CreateActionActivity.FOLDER_NAME and shows the number.
 * The created-action row opens ShowActionActivity only when that count is above zero. Back returns
 * to MainActivity.
 */
package com.garlelix.busserialarm.Activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlelix.busserialarm.R;
import com.garlelix.busserialarm.commen.SysApplication;

import java.io.File;

public class MyActionActivity extends TitleActivity {

    private TextView actionNum;
    private ImageView setArrow;
    private LinearLayout createdAction;
    private ImageView createArrow;
    private TextView setText;
    private LinearLayout aboutUsTx;
    private ImageView aboutUsArrow;
    /**
     * Last counted number of files. It also gates the created-action click.
     */
    private int fileNum = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_action);
        SysApplication.getInstance().addActivity(this);

        setTitle(R.string.my_action_title);
        showBackwardView(true);

        actionNum = (TextView)findViewById(R.id.file_nums);
        createdAction = (LinearLayout)findViewById(R.id.created_action);
        createdAction.setOnClickListener(clickAction);
        aboutUsTx = (LinearLayout) findViewById(R.id.aboutUs);
        aboutUsTx.setOnClickListener(clickAbout);

    }

    @Override
    protected void onBackward(android.view.View backwardView) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onResume(){
        super.onResume();
        File folder = new File(CreateActionActivity.FOLDER_NAME);
        if (folder.exists()) {
            // listFiles returns null when the path is not a readable directory, so the count is
            // only updated for a real array.
            File[] files = folder.listFiles();
            if (files != null) {
                fileNum = files.length;
            }
        }
        actionNum.setText(String.valueOf(fileNum));
    }
    View.OnClickListener clickAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no saved files, tapping the row does nothing and the user stays on this screen.
            if(fileNum>0){
                startActivity(new Intent(getBaseContext(), ShowActionActivity.class));
                finish();
            }
        }
    };
    View.OnClickListener clickAbout = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(getBaseContext(), AboutUsActivity.class));
        }
    };
}
