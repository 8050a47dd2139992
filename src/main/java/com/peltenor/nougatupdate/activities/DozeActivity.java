/*
 * Hosts the doze settings screens: a fragment container seeded with DozeMainFragment, plus a
 * toolbar switch. Fragments ask this activity, through FragmentUpdateListener, to push or pop
 * screens, and each fragment is enabled according to the doze flag stored in ApplicationCache.
 * Toggling the switch stores the flag, updates every held fragment, starts or stops DozeService,
 * and when turning off calls DozeUtils.scheduleDoze with false and zeros.
 */
package com.peltenor.nougatupdate.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.application.ApplicationCache;
import com.peltenor.nougatupdate.fragments.BaseFragment;
import com.peltenor.nougatupdate.fragments.DozeMainFragment;
import com.peltenor.nougatupdate.interfaces.FragmentUpdateListener;
import com.peltenor.nougatupdate.services.DozeService;
import com.peltenor.nougatupdate.utils.DozeUtils;

public class DozeActivity extends BaseActivity implements FragmentUpdateListener, CompoundButton.OnCheckedChangeListener {

    private BaseFragment mFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doze_mode);
        mFragment = new DozeMainFragment();
        mFragment.setOnFragmentUpdateListener(this);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The first fragment is not added to the back stack, so pressing back from it leaves the
        // activity; its enabled state is set right after the transaction is queued.
        transaction.replace(R.id.fragment_container, mFragment);
        transaction.commit();
        mFragment.setEnabled(ApplicationCache.isDozeEnabled());
    }

    @Override
    public void addFragment(BaseFragment fragment) {
        // Each added fragment goes on the back stack, so removeFragment's pop returns to the
        // previous one.
        fragment.setEnabled(ApplicationCache.isDozeEnabled());
        fragment.setOnFragmentUpdateListener(this);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void removeFragment(BaseFragment fragment) {
        // The argument is unused: whatever fragment is on top of the back stack is popped.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_switch, menu);
        MenuItem item = menu.findItem(R.id.menu_switch);
        SwitchCompat switchCompat = (SwitchCompat) MenuItemCompat.getActionView(item);
        // The switch takes the cached flag each time the menu is built and only then gets this
        // listener, so setting its initial state does not call onCheckedChanged.
        switchCompat.setChecked(ApplicationCache.isDozeEnabled());
        switchCompat.setOnCheckedChangeListener(this);
        return true;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ApplicationCache.setDozeEnabled(isChecked);
        // Every fragment held, the one on screen and any on the back stack, follows the switch.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).setEnabled(isChecked);
            }
        }
        dozeEnabled(isChecked);
        // Turning doze off also calls scheduleDoze with false and zero values; turning it on only
        // starts the service.
        if (!isChecked) {
            DozeUtils.scheduleDoze(this, false, 0, 0);
        }
    }

    private void dozeEnabled(boolean isChecked) {
        Intent dozeServiceIntent = new Intent(this, DozeService.class);
        if (isChecked) {
            startService(dozeServiceIntent);
        } else {
            stopService(dozeServiceIntent);
        }
    }
}
