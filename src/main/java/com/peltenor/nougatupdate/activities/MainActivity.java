package com.peltenor.nougatupdate.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.common.IntentExtras;

/**
 * Launcher screen with one entry per feature. The doze notification opens it with
 * GOTO_DOZE_SCREEN set, which goes straight on to DozeActivity.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setCoordinatorLayout((CoordinatorLayout) findViewById(R.id.coordinator_layout));
        openDozeScreenIfRequested(getIntent());
    }

    /**
     * Reached when this activity is already running; the base class finishes it for kill_self.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openDozeScreenIfRequested(intent);
    }

    private void openDozeScreenIfRequested(Intent intent) {
        if (intent != null && intent.getBooleanExtra(IntentExtras.GOTO_DOZE_SCREEN, false)) {
            startActivity(new Intent(this, DozeActivity.class));
        }
    }

    public void onLauncherClicked(View view) {
        startActivity(new Intent(this, LauncherActivity.class));
    }

    public void onWallpaperClicked(View view) {
        startActivity(new Intent(this, WallPaperGridActivity.class));
    }

    public void onDozeClicked(View view) {
        startActivity(new Intent(this, DozeActivity.class));
    }
}
