/*
 * Stand-in for the expansion downloader library's download service (the downloader and Play's
 * licence server are not rebuilt here). Before a download it asks the licence server for the
 * file's address; the licence server stand-in always refuses, so the service reports the
 * unlicensed failure to its clients, downloads nothing and stops.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.IBinder;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.util.ArrayList;

public abstract class DownloaderService extends Service {

    private static final ArrayList<IDownloaderClient> sClients = new ArrayList<IDownloaderClient>();
    private static int sLastState = 0;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    /**
     * Starts serviceClass when the main expansion file for the app's version code is missing.
     */
    public static int startDownloadServiceIfRequired(Context context, Class<?> serviceClass)
            throws NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        String fileName = Helpers.getExpansionAPKFileName(context, true, versionCode);
        if (new File(Helpers.generateSaveFileName(context, fileName)).exists()) {
            return DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
        }
        sLastState = 0;
        context.startService(new Intent(context, serviceClass));
        return DownloaderClientMarshaller.LVL_CHECK_REQUIRED;
    }

    public static synchronized void addClient(IDownloaderClient client) {
        sClients.add(client);
        if (sLastState != 0) {
            client.onDownloadStateChanged(sLastState);
        }
    }

    public static synchronized void removeClient(IDownloaderClient client) {
        sClients.remove(client);
    }

    private static synchronized void notifyState(int state) {
        sLastState = state;
        for (IDownloaderClient client : new ArrayList<IDownloaderClient>(sClients)) {
            client.onDownloadStateChanged(state);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notifyState(IDownloaderClient.STATE_FETCHING_URL);
        if (!LicenseServerStandIn.allowsAccess(getPackageName(), getPublicKey(), getSALT())) {
            notifyState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
