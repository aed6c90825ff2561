/*
 * Stand-in for the expansion downloader library's client marshaller (the downloader is not
 * rebuilt here): it starts the download service while the main expansion file for the app's
 * version code is missing, and joins a client to the service's states.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    /** Called by the screen that waits; notificationClient leads back to it. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return DownloaderService.startDownloadServiceIfRequired(context, serviceClass);
    }

    /** Called by the alarm receiver when the downloader's alarm fires. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return DownloaderService.startDownloadServiceIfRequired(context, serviceClass);
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> downloaderService) {
        return new IStub() {
            @Override
            public void connect(Context c) {
                DownloaderService.addClient(client);
            }

            @Override
            public void disconnect(Context c) {
                DownloaderService.removeClient(client);
            }
        };
    }
}
