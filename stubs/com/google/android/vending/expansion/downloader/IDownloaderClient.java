/*
 * Stand-in for the expansion downloader library's client callback (the downloader is not rebuilt
 * here): the screen that waits for the download hears the download's state through it.
 */
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient {
    int STATE_FETCHING_URL = 2;
    int STATE_DOWNLOADING = 4;
    int STATE_COMPLETED = 5;
    int STATE_FAILED_UNLICENSED = 15;
    int STATE_FAILED = 19;

    void onDownloadStateChanged(int newState);
}
