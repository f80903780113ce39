/*
 * Checks the main menu's routing on a Robolectric-built MainActivity: each entry button starts its
 * own screen, which follow builds from the started intent, and the About screen's title-bar back
 * button finishes that screen.
 */
package com.garlelix.busserialarm;

import android.view.View;

import com.garlelix.busserialarm.Activitys.AboutUsActivity;
import com.garlelix.busserialarm.Activitys.CreateActionActivity;
import com.garlelix.busserialarm.Activitys.MainActivity;
import com.garlelix.busserialarm.Activitys.MyActionActivity;
import com.garlelix.busserialarm.Activitys.OperateActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainTest extends ScreenTest {

    @Test
    public void eachEntryOpensItsScreen() {
        MainActivity main = start(MainActivity.class);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_backward).getVisibility());

        click(main, R.id.operate_btn);
        assertTrue(follow(main) instanceof OperateActivity);
        // freshArm sets targeMode to 0 before every test, so this shows only that the operate
        // entry leaves it at 0, while the create entry must switch it to 1.
        assertEquals(0, MainActivity.targeMode);

        click(main, R.id.create_action_btn);
        assertTrue(follow(main) instanceof CreateActionActivity);
        assertEquals(1, MainActivity.targeMode);

        click(main, R.id.my_action_btn);
        assertTrue(follow(main) instanceof MyActionActivity);
    }

    @Test
    public void backButtonOfTheTitleBarClosesAbout() {
        AboutUsActivity about = start(AboutUsActivity.class);
        click(about, R.id.button_backward);
        assertTrue(about.isFinishing());
    }
}
