/*
 * Acts as a pass-through screen for the widget's scan button: it shows or checks the EULA and,
 * once agreed, sets default preferences, hands over to the scanner and finishes itself. When
 * Eula.show returns true, the language check and the hand-over run at once; otherwise the
 * hand-over waits for the onEulaAgreedTo callback. mIsActive mirrors the resumed state for the
 * task executor, which is torn down on pause.
 */
package com.ebay.redlaser.appwidget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ebay.redlaser.ScanActivity;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.eula.Eula;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

public class ScanActivityEula extends Activity implements Eula.OnEulaAgreedTo, IAPITaskExecutor {
    private boolean mIsActive = false;
    APITaskExecutor mTaskExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mTaskExecutor = new APITaskExecutor(this, this);
        if (Eula.getInstance().show(this, mTaskExecutor)) {
            upgrade();
            onEulaAgreedTo();
            ViewServer.get(this).addWindow(this);
        }
    }

    private void upgrade() {
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            final int VER = packageInfo.versionCode;
            // Language normalizing runs only when the installed versionCode is above 25: 26
            // normalizes, 25 does not.
            if (VER > 25) {
                Util.normalizeLanguageSetting(this);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package is not expected to fail; if it does, the language
            // step is skipped.
            e.printStackTrace();
        }
    }

    /*
     * called when the user agrees to the EULA.
     */
    @Override
    public void onEulaAgreedTo() {
        HomeActivity.setupDefaultPrefs(this);

        Intent intent = new Intent(this, ScanActivity.class);
        // NEW_TASK with CLEAR_TOP starts the scanner and removes activities stacked above an
        // existing scanner instance; finish drops this screen so back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActive = true;

        ViewServer.get(this).setFocusedWindow(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
        // Ends the executor the EULA was shown with; isActive now reports false.
        mTaskExecutor.destroyTaskExecutor();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewServer.get(this).removeWindow(this);
    }

    // Required for IAPITaskExecutor Interface
    @Override
    public void onResponseReceived(Object result) {
        // Do nothing
    }

    @Override
    public void onLocationFailed() {
        // Do nothing
    }

    @Override
    public boolean isActive() {
        return mIsActive;
    }
}
