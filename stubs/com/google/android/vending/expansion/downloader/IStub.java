/*
 * Stand-in for the expansion downloader library's client stub (the downloader is not rebuilt
 * here): connect() starts delivering the download service's states to the client, disconnect()
 * stops it.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public interface IStub {
    void connect(Context c);

    void disconnect(Context c);
}
