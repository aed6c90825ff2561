/*
 * Receives the downloader's alarm broadcast and passes its intent to the expansion downloader
 * library, which starts XDownloaderService if a download still needs to run.
 */
package com.vallavio.android.flashcardsusen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class XAlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
          XDownloaderService.class);
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package name is only printed; the broadcast is otherwise dropped.
      e.printStackTrace();
    }
  }

}
