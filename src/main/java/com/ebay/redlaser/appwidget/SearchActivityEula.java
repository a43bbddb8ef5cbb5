/*
 * Opens the search history after the EULA for the widget's search field, following the scan path's
 * pattern but without the language step. A true result from Eula.show hands over at once;
 * otherwise the hand-over waits for the onEulaAgreedTo callback. Each hand-over sets default
 * preferences first and then finishes this screen.
 */
package com.ebay.redlaser.appwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.eula.Eula;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.search.SearchHistoryActivity;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

public class SearchActivityEula extends Activity implements Eula.OnEulaAgreedTo, IAPITaskExecutor {
    private boolean mIsActive = false;
    APITaskExecutor mTaskExecutor;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mTaskExecutor = new APITaskExecutor(this, this);
        if (Eula.getInstance().show(this, mTaskExecutor)) {
            onEulaAgreedTo();
            ViewServer.get(this).addWindow(this);
        }

    }

    /*
     * called when the user agrees to the EULA.
     */
    @Override
    public void onEulaAgreedTo() {
        HomeActivity.setupDefaultPrefs(this);


        Intent intent = new Intent(this, SearchHistoryActivity.class);
        // Only CLEAR_TOP, so an existing SearchHistoryActivity in this task is brought forward
        // with the activities above it removed; finish then drops this screen from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
        // Pausing marks the activity inactive and ends the executor created in onCreate.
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
