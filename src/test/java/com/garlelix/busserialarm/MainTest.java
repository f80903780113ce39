package com.garlelix.busserialarm;

import android.view.View;

import com.garlelix.busserialarm.Activitys.AboutUsActivity;
import com.garlelix.busserialarm.Activitys.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainTest extends ScreenTest {

    @Test
    public void eachEntryOpensItsScreen() {
        MainActivity main = start(MainActivity.class);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_backward).getVisibility());

        click(main, R.id.operate_btn);
        assertEquals(".Activitys.OperateActivity", nextScreen(main));
        assertEquals(0, MainActivity.targeMode);

        click(main, R.id.create_action_btn);
        assertEquals(".Activitys.CreateActionActivity", nextScreen(main));
        assertEquals(1, MainActivity.targeMode);

        click(main, R.id.my_action_btn);
        assertEquals(".Activitys.MyActionActivity", nextScreen(main));
    }

    @Test
    public void backButtonOfTheTitleBarClosesAbout() {
        AboutUsActivity about = start(AboutUsActivity.class);
        click(about, R.id.button_backward);
        assertTrue(about.isFinishing());
    }
}
