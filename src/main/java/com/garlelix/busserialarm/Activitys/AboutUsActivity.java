/*
 * Shows the about screen, where three text fields become tappable links through
 * LinkMovementMethod; the title-bar back arrow and the system back key both just finish the
 * activity.
 */
package com.garlelix.busserialarm.Activitys;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.garlelix.busserialarm.R;

public class AboutUsActivity extends TitleActivity{

    private TextView webAdress;
    private TextView forumAdress;
    private TextView onlineStoreAdress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        showBackwardView(true);
        setTitle(R.string.aboutus);

        webAdress = (TextView) findViewById(R.id.web_adress);
        // Without a movement method, link spans in the text would be drawn but would not respond
        // to taps. The same holds for the forum and store fields below.
        webAdress.setMovementMethod(LinkMovementMethod.getInstance());

        forumAdress  = (TextView) findViewById(R.id.forum_adress);
        forumAdress.setMovementMethod(LinkMovementMethod.getInstance());

        onlineStoreAdress = (TextView)findViewById(R.id.online_store);
        onlineStoreAdress.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onBackward(View backwardView)
    {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
