/*
 * Main screen: the bulletins list with its player as content, and the SDK's settings in a drawer
 * that the list's settings button opens. Notifications open it with the extra bulletinId, which
 * the bulletins fragment plays once its services are bound.
 */
package com.renvovia.miami.audiotraffic2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;

import com.welrovel.abcsdk.fragments.ABCBulletinsFragment;

public class MainActivity extends AppCompatActivity implements ABCBulletinsFragment.Listener {

    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * A notification tapped while this screen is open brings its bulletinId here; the fragment
     * reads it from getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onSettingsClicked() {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
    }
}
