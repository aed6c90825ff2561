/*
 * Forwards each received broadcast to the billing handler's promo callback, creating the handler
 * first if needed.
 */
package com.vallavio.android.flashcardsusen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PromosReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		FlashCardsApplication.getInstance().getShopAndroidHandler().onPromosReceive();
	}

}
