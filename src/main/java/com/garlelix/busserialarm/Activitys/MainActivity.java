/*
 * Home screen with buttons that open the operate, create-action and my-action screens, storing in
 * the static targeMode which screen should follow a successful Bluetooth connection before opening
 * the first two; other clicks go to TitleActivity's onClick.
 */
package com.garlelix.busserialarm.Activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garlelix.busserialarm.R;
import com.garlelix.busserialarm.commen.SysApplication;

/**
 * 主界面：进入操作、创建动作组、我的动作组
 */
public class MainActivity extends TitleActivity {

    /**
     * 蓝牙连接成功后进入的界面：0 操作，1 创建动作组，2 我的动作组(动作列表)
     */
    public static int targeMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Adds this screen to the application-wide activity list kept by SysApplication.
        SysApplication.getInstance().addActivity(this);

        setTitle(R.string.app_name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.operate_btn:
                targeMode = 0;
                startActivity(new Intent(this, OperateActivity.class));
                break;
            case R.id.create_action_btn:
                targeMode = 1;
                startActivity(new Intent(this, CreateActionActivity.class));
                break;
            case R.id.my_action_btn:
                startActivity(new Intent(this, MyActionActivity.class));
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
