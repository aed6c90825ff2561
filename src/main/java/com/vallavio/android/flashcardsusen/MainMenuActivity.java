/*
 * Main menu screen that first checks storage permission and, on the first start of each process,
 * hands off to XDownloaderActivity instead of showing itself. After that, startInited builds the
 * four category titles, the purchase offer image and the settings button. onResume then refreshes
 * the offer and registers the screen with the billing handler through
 * FlashCardsApplication.setCardSetsActivity. Category clicks start the matching card set screen
 * and finish the menu, and the offer opens a dialog that buys the all-in-one product; billing
 * results reach the handler first in onActivityResult.
 */
package com.vallavio.android.flashcardsusen;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavio.android.flashcardsusen.about.AboutActivity;
import com.vallavio.android.flashcardsusen.cardsets.CardSetsActivity;
import com.vallavio.android.flashcardsusen.cardsets.CardSetsLanguagesActivity;
import com.vallavio.android.flashcardsusen.cardsets.CardSetsSecondActivity;
import com.vallavio.android.flashcardsusen.find_card.FindCardSetsActivity;

public class MainMenuActivity extends CardSetsAbstractActivity implements View.OnClickListener {

	private ImageView proposition;
    private ImageView settingsButton;
    /**
     * Static, so it carries over between menu instances. It is set true at process start and when
     * the user is sent to app settings, and startInited clears it when it redirects.
     */
    public static boolean isFirstVisit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		Log.i( "Flash Cards USEN", "Main menu activity has been launched.");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Below Android M the permission is granted at install, so the menu starts directly; on M
        // and later it is checked at runtime and requested with request code 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startInited();
        } else {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                startInited();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked; the first result alone decides. On denial a dialog
        // offers to open the app's settings page, and its other button closes the menu.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startInited();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permission_alert_title))
                    .setMessage(getString(R.string.permission_alert_body))
                    .setPositiveButton(getString(R.string.permission_alert_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Together these two flags make onResume check the permission again
                            // after the user returns from settings and, if it is granted, route
                            // through the downloader again.
                            tryEnableInSettings = true;
                            MainMenuActivity.isFirstVisit = true;
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(getString(R.string.permission_alert_close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void startInited() {
        // When isFirstVisit is true, the flag is cleared and the downloader replaces this screen,
        // so the next start of the menu builds the UI.
        if(!isFirstVisit) {
            setContentView(R.layout.activity_main_menu);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            TextView t;
            t = (TextView) findViewById(R.id.mm_category_1_title);
            t.setText(getString(R.string.first_collection).toUpperCase());
            t = (TextView) findViewById(R.id.mm_category_2_title);
            t.setText(getString(R.string.second_collection).toUpperCase());
            t = (TextView) findViewById(R.id.mm_category_3_title);
            t.setText(getString(R.string.game_find_card).toUpperCase());
            t = (TextView) findViewById(R.id.mm_category_4_title);
            t.setText(getString(R.string.study_languages).toUpperCase());

            proposition = (ImageView) findViewById(R.id.mm_proposition);
            settingsButton = (ImageView) findViewById(R.id.mm_settings_button);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainMenuActivity.this, AboutActivity.class);
                    startActivity(intent);
                }
            });

            Log.e("Flash Cards USEN", "Application build: " + Build.BRAND);
            // Makes sure the billing handler exists, creating it on this main thread if needed.
            FlashCardsApplication.getInstance().getShopAndroidHandler();
            this.notifyViewChanges();
        } else {
            isFirstVisit = false;
            Intent intent = new Intent(this, XDownloaderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Set only when the user is sent to app settings; onResume consumes it once.
     */
    private boolean tryEnableInSettings = false;
	@Override
	protected void onResume() {
		super.onResume();

        // On return from settings: start the menu if permission is now granted, otherwise ask
        // again, which is only possible on M and later.
        if(tryEnableInSettings) {
            tryEnableInSettings = false;
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                startInited();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            // Runs only after the UI is built, because checkAnyPurchase uses the proposition view
            // that startInited looks up.
            if (!isFirstVisit) {
                checkAnyPurchase();
                FlashCardsApplication.setCardSetsActivity(this);
                System.gc();
            }
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing handler sees the result first and returns true when it consumed it; only
		// otherwise does the activity handle it.
		if (!FlashCardsApplication.getInstance().getShopAndroidHandler().onActivityResult(requestCode, resultCode, data)) { 
            super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void runPurchasedCardSet() {
        // Relaunches this screen with its own launch intent plus the scroll page extra set to 0,
        // then finishes the current instance so the menu is rebuilt.
        Intent intent = getIntent();
        intent.putExtra("com.vallavio.android.flashcards.INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY", 0);
        startActivity(intent);
        finish();
	}

	@Override
	public void refreshViews() {
		// Any exception from checkAnyPurchase is printed and swallowed, for example when
		// proposition is still null because the UI was not built.
		try {
			checkAnyPurchase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
	public void onClick(View v) {
		int id = v.getId();
		// Each category view opens one card set screen; the proposition view opens the buy dialog,
		// and any other id is ignored.
		switch (id) {
		case R.id.mm_category_1:
			startCardSetsActivity();
			break;
		case R.id.mm_category_2:
			startCardSet2Activity();
			break;
		case R.id.mm_category_3:
			startFindCardSetsActivity();
			break;
		case R.id.mm_category_4:
			startLanguagesActivity();
			break;
		case R.id.mm_proposition:
			showAlert();
			break;
		default:
			break;
		}
	}
	
	public void purchaseAll(){
		FlashCardsApplication.getInstance().getShopAndroidHandler().buyPurchase("com.vallavio.android.flashcards.allinone.usen");
	}
	
	@Override
	public boolean isAllOwned() {
		// Returns true at once if the old, new, second pack or all-in-one flag is stored; the Find
		// Picture flag is not counted. Only when none of these is set does it ask the billing
		// handler about the full purchase product; for example, with only the Find Picture flag
		// set, the answer comes from the handler.
		if (!FlashCardsApplication.getInstance().isOldPurchaseOwned() && !FlashCardsApplication.getInstance().isNewPurchaseOwned() && 
				!FlashCardsApplication.getInstance().isSecondPackPurchaseOwned() && !FlashCardsApplication.getInstance().isAllInOnePurchaseOwned())
			return FlashCardsApplication.getInstance().getShopAndroidHandler().isPurchaseOwned("com.vallavio.android.flashcards.full_purchase.usen");
		return true;
	}

    @Override
    protected void onDestroy() {
        // The settings button exists only when startInited built the UI, hence the guard.
        if(!isFirstVisit) {
            if (settingsButton != null)
                settingsButton.setOnClickListener(null);
        }
        super.onDestroy();
    }

    /**
     * Each start method opens its screen with CLEAR_TOP and then finishes the menu, so the menu
     * does not remain behind it.
     */
    private void startCardSetsActivity() {
		Intent intent = new Intent(this, CardSetsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}
	
	private void startFindCardSetsActivity() {
		Intent intent = new Intent(this, FindCardSetsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}
	
	private void startCardSet2Activity(){
		Intent intent = new Intent(this, CardSetsSecondActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}
	
	private void startLanguagesActivity(){
		Intent intent = new Intent(this, CardSetsLanguagesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}
	
	private int getScreenOrientation() {
		return getResources().getConfiguration().orientation;
	}

	private void notifyViewChanges() {
		boolean isPortrait = false;
		isPortrait = getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT;
		int width = new DrawHelper(this).getScreenWidth();	
	}
	
	/**
	 * Offer dialog whose single buy button starts the all-in-one purchase; dismissing it buys
	 * nothing.
	 */
	private void showAlert(){	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.buy_all_title)
		.setMessage(R.string.buy_all_text)
		.setPositiveButton(getString(R.string.buy_button), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				purchaseAll();				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void checkAnyPurchase(){
		// Hides the offer once any of the five stored purchase flags is set, and shows it
		// otherwise.
		proposition.setVisibility(FlashCardsApplication.getInstance().isAnyPurchasePresent() ? View.GONE : View.VISIBLE);
	}
}
