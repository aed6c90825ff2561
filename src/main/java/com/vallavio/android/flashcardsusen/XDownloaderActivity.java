/*
 * Gate in front of the main menu: it checks that the expansion file exists at the expected size
 * and, if so, starts MainMenuActivity and finishes. Otherwise it asks the downloader library to
 * start XDownloaderService, shows a status screen and connects a client stub between onStart and
 * onStop, so that onDownloadStateChanged receives the service's states. A completed download also
 * leads to the main menu, while a failure leaves the screen up with the progress bar hidden.
 */
package com.vallavio.android.flashcardsusen;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;

/**
 * Every first visit of the main menu passes through here. With the expansion file delivered in
 * the size getXAPKS() names, the main menu is started at once; otherwise the download service is
 * started and this screen shows its state until the download completes or fails.
 */
public class XDownloaderActivity extends Activity implements IDownloaderClient {

    /**
     * Non-null only after the status layout was set, so the views below exist whenever the stub
     * connects and state callbacks arrive.
     */
    private IStub mDownloaderClientStub;
    private TextView mStatusView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!expansionFilesDelivered()) {
            try {
                // Intent for the download notification; CLEAR_TOP brings back an existing instance
                // of this screen rather than stacking another.
                Intent notifierIntent = new Intent(this, XDownloaderActivity.class);
                notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                        pendingIntent, XDownloaderService.class);
                // NO_DOWNLOAD_REQUIRED falls through to the main menu like a delivered file; any
                // other answer keeps this screen up.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, XDownloaderService.class);
                    setContentView(R.layout.activity_xdownloader);
                    mStatusView = (TextView) findViewById(R.id.xd_status);
                    mProgressBar = (ProgressBar) findViewById(R.id.xd_progress);
                    mStatusView.setText(R.string.xd_checking);
                    // The real progress is unknown until the service reports, so the bar starts
                    // indeterminate.
                    mProgressBar.setIndeterminate(true);
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing own package is logged, and the app carries on to the main menu.
                Log.e(Constant.APP_TAG, "Cannot find own package", e);
            }
        }
        startMainMenu();
    }

    private boolean expansionFilesDelivered() {
        FlashCardsApplication.XAPKFile xapk = FlashCardsApplication.getInstance().getXAPKS();
        // The name comes from the main/patch flag and the version of getXAPKS(); the size must
        // match as well.
        String fileName = Helpers.getExpansionAPKFileName(this, xapk.mIsMain, xapk.mFileVersion);
        return Helpers.doesFileExist(this, fileName, xapk.mFileSize, false);
    }

    private void startMainMenu() {
        startActivity(new Intent(this, MainMenuActivity.class));
        // Finishing keeps this screen off the back stack, so Back from the main menu does not
        // return here.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null whenever onCreate went straight to the main menu.
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.connect(this);
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the connect in onStart and comes before super.onStop.
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Only these four states change the screen; any other state shows the checking text again.
        switch (newState) {
            case STATE_COMPLETED:
                startMainMenu();
                return;
            case STATE_DOWNLOADING:
                mStatusView.setText(R.string.xd_downloading);
                return;
            case STATE_FAILED_UNLICENSED:
                mStatusView.setText(R.string.xd_failed_unlicensed);
                mProgressBar.setVisibility(View.GONE);
                return;
            case STATE_FAILED:
                mStatusView.setText(R.string.xd_failed);
                mProgressBar.setVisibility(View.GONE);
                return;
            default:
                mStatusView.setText(R.string.xd_checking);
        }
    }
}
