/*
 * Holds process-wide state for the app in a singleton that is set in onCreate and reached by every
 * screen through getInstance. Purchase flags and Find Picture card selections live in a private
 * preferences file. Game settings live in the default preferences and are cached in fields, which
 * the store methods and updateGameSettings keep in step. Card set lists are parsed lazily from
 * plist assets, and the init methods dispose the previous models before rebuilding them. It also
 * lazily builds analytics trackers, the expansion file descriptor and zip, and the billing
 * handler, which it recreates whenever its helper is not initialized.
 */
package com.vallavio.android.flashcardsusen;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Patterns;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.vending.expansion.downloader.Helpers;
import com.vallavio.android.flashcardsusen.billing.ShopAndroidHandler;
import com.vallavio.android.flashcardsusen.datasource.CardSetModel;
import com.vallavio.android.flashcardsusen.datasource.PlistParser;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

public class FlashCardsApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null only before the application object has
     * been created.
     */
    private static FlashCardsApplication sSingleton;

    public boolean isDataInitStarted = false;

    /**
     * Private preferences file holding purchase flags and Find Picture card selections;
     * prefsEditor is one shared editor on it, and every write through it is committed right away.
     */
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor prefsEditor;
    /** Writes the settings where updateGameSettings and the settings screen read them. */
    private SharedPreferences.Editor settingsEditor;
    private final String PREFS_PURCHASE_CARDS_OLD = "IN_APP_PURCHASE";
    private final String PREFS_PURCHASE_CARDS_NEW = "IN_APP_PURCHASE_NEW";
    private final String PREFS_PURCHASE_FP = "IN_APP_PURCHASE_FIND_PICTURE";
    private final String PREFS_PURCHASE_SP = "RU_2PACK_IN_APP_PURCHASE";
    private final String PREFS_PURCHASE_ALL_IN = "RU_ALL_IN_APP_PURCHASE";

    /**
     * initDataSource appends mCardSetsAds to mCardSets, so the ads models sit in both lists as the
     * same objects.
     */
    private ArrayList<CardSetModel> mCardSets;
    private ArrayList<CardSetModel> mCardSetsSecond;
    private ArrayList<CardSetModel> mCardSetsAds;
    private ArrayList<CardSetModel> mFindCardSets;

    /**
     * Static so that the static setCardSetsActivity can record the screen that the billing handler
     * should be told about.
     */
    private static CardSetsAbstractActivity mCardSetsActivity;
    private ShopAndroidHandler mShopAndroidHandler;

    private Handler mHandler;

    /**
     * Cached copies of the settings, filled by updateGameSettings and changed by the matching
     * store method, so the getters read no preferences.
     */
    private Boolean mIsSigning;
    private Boolean mIsVowelsLighted;
    private Boolean mIsAllCaps;
    private Boolean mIsSyllable;
    private Boolean mIsAddSounds;
    private Boolean mIsFPAutoTransition;
    private int mSlideShowChangeTime;

    private XAPKFile xAPKS;
    private ZipResourceFile expansionFile;
    private String xapkName;

    private static final String PROPERTY_ID = "UA-00000000-0";
    public static int GENERAL_TRACKER = 0;

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * Filled lazily by getTracker, with at most one tracker per TrackerName.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Reset on each process start, so the first MainMenuActivity start of a process goes to
        // XDownloaderActivity before the menu is shown.
        MainMenuActivity.isFirstVisit = true;
        Fabric.with(this, new Crashlytics());
        sSingleton = this;
        mPreferences = getSharedPreferences("Flash Cards USEN", Context.MODE_PRIVATE);
        prefsEditor = mPreferences.edit();
        settingsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Fills the cached settings once at start; later changes go through the store methods.
        updateGameSettings();
        clearShopAndroidHandler();
    }

    /**
     * Reloads the cached settings from the default preferences. VOWEL_LIGHTS and SYLLABLE are not
     * read but forced to false both on disk and in memory, so a value set with storeVowelsLighting
     * or storeSyllable lasts only until the next call. The slide show time is stored as a string
     * and parsed here, defaulting to 3; a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    public void updateGameSettings() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        mIsFPAutoTransition = pref.getBoolean("FP_AUTO_TRANSITION", true);
        mSlideShowChangeTime = Integer.parseInt(pref.getString("SLIDE_SHOW_CHANGE_TIME", "3"));
        mIsSigning = pref.getBoolean("SIGNING", true);
        pref.edit().putBoolean("VOWEL_LIGHTS", false).commit();
        mIsVowelsLighted = false;
        mIsAllCaps = pref.getBoolean("ALL_CAPS", false);
        pref.edit().putBoolean("SYLLABLE", false).commit();
        mIsSyllable = false;
        mIsAddSounds = pref.getBoolean("ADD_SOUNDS", true);
    }

    /**
     * Describes the expected expansion file: whether it is the main one, its version code and its
     * size in bytes; getXAPKS builds it once from Constant values.
     */
    public class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    /**
     * Gets the tracker for the given id.
     * <p/>
     * If the tracker has not been requested before it is created and stored
     * for subsequent calls to this method.
     *
     * @return Tracker The {@link Tracker} for the given id.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        // Together with the synchronized method, this check lets concurrent callers share one
        // tracker per id rather than create two.
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(0);
            Tracker t = null;
            // APP_TRACKER is built from the property id, GLOBAL_TRACKER from its XML config, and
            // any other id falls to the ecommerce XML config.
            if (trackerId == TrackerName.APP_TRACKER)
                t = analytics.newTracker(PROPERTY_ID);
            else if (trackerId == TrackerName.GLOBAL_TRACKER)
                t = analytics.newTracker(R.xml.global_tracker);
            else
                t = analytics.newTracker(R.xml.ecommerce_tracker);

            t.enableAdvertisingIdCollection(true);

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * True when any one of the five locally stored purchase flags is set; the billing handler is
     * not asked.
     */
    public boolean isAnyPurchasePresent() {
        return isOldPurchaseOwned() || isNewPurchaseOwned() || isFindPicturePurchaseOwned() || isSecondPackPurchaseOwned() || isAllInOnePurchaseOwned();
    }

    public boolean isOldPurchaseOwned() {
        return mPreferences.getBoolean(PREFS_PURCHASE_CARDS_OLD, false);

    }

    public boolean isNewPurchaseOwned() {
        return mPreferences.getBoolean(PREFS_PURCHASE_CARDS_NEW, false);
    }

    public boolean isFindPicturePurchaseOwned() {
        return mPreferences.getBoolean(PREFS_PURCHASE_FP, false);
    }

    public boolean isSecondPackPurchaseOwned() {
        return mPreferences.getBoolean(PREFS_PURCHASE_SP, false);
    }

    public boolean isAllInOnePurchaseOwned() {
        return mPreferences.getBoolean(PREFS_PURCHASE_ALL_IN, false);
    }

    /**
     * commit writes synchronously on the shared editor, so the flag is on disk before the method
     * returns and the matching is…Owned check sees it at once.
     */
    public void storeNewPurchase() {
        prefsEditor.putBoolean(PREFS_PURCHASE_CARDS_NEW, true);
        prefsEditor.commit();
    }


    public void storeFindPicturePurchase() {
        prefsEditor.putBoolean(PREFS_PURCHASE_FP, true);
        prefsEditor.commit();
    }

    public void storeSecondPackPurchase() {
        prefsEditor.putBoolean(PREFS_PURCHASE_SP, true);
        prefsEditor.commit();
    }

    public void storeAllInOnePurchase() {
        prefsEditor.putBoolean(PREFS_PURCHASE_ALL_IN, true);
        prefsEditor.commit();
    }

    public static FlashCardsApplication getInstance() {
        return sSingleton;
    }

    /**
     * Collects the device accounts whose names pass the platform e-mail pattern and end in
     * gmail.com; the result is an empty list when no account qualifies.
     */
    private ArrayList<String> getUserEmails() {

        // First we get a Pattern object that can check
        // for valid e-mail addresses:
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        // Then we can get the list of accounts
        // on the phone:
        AccountManager manager = AccountManager
                .get(getApplicationContext());
        Account[] accounts = manager.getAccounts();
        // We'll store the results in a list,
        // skipping duplicates:
        ArrayList<String> res = new ArrayList<String>();
        // Now we're ready to loop through the
        // accounts, get the e-mail address
        // for each account
        for (Account account : accounts) {
            // Check if the e-mail 'account.name'
            // is a valid e-mail address:
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                if (possibleEmail.endsWith("gmail.com") && !res.contains(possibleEmail))
                    res.add(possibleEmail);
            }
        }
        return res;
    }

    /**
     * Records the activity and hands it to the billing handler; getShopAndroidHandler first builds
     * the handler if it is absent or its helper is not initialized.
     */
    public static void setCardSetsActivity(CardSetsAbstractActivity activity) {
        mCardSetsActivity = activity;
        FlashCardsApplication.getInstance().getShopAndroidHandler().updateCurrActivity(mCardSetsActivity);
    }

    public String getXapkName() {
        if (xapkName == null || (xapkName != null && xapkName.isEmpty())) {
            xapkName = Helpers.getExpansionAPKFileName(getApplicationContext(), getXAPKS().mIsMain, getXAPKS().mFileVersion);
            // Helpers names the file "main.<version>.<package>.obb". Dropping the last four
            // characters removes ".obb", and the slash turns the name into a folder prefix, e.g.
            // "main.28.com.vallavio.android.flashcardsusen/". The result is cached once it is
            // non-empty.
            xapkName = xapkName.substring(0, xapkName.length() - 4);
            xapkName = xapkName + "/";
        }
        return xapkName;
    }

    /**
     * Opens the expansion zip for the descriptor's version with patch version 0 and caches it. On
     * IOException the trace is printed and null is returned, and because the field stays null the
     * next call tries again.
     */
    public ZipResourceFile getExpansionFile() {
        if (expansionFile == null) {
            try {
                expansionFile = APKExpansionSupport.getAPKExpansionZipFile(getApplicationContext(), getXAPKS().mFileVersion, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return expansionFile;
    }

    /**
     * Created once and reused; getXapkName and getExpansionFile both read it.
     */
    public XAPKFile getXAPKS() {
        if (xAPKS == null) {
            xAPKS = new XAPKFile(true, Constant.XAPK_VERSION, Constant.XAPK_SIZE_BYTES);
        }
        return xAPKS;
    }

    /**
     * Calls onDestroy on any existing handler and ignores whatever it throws, then drops the
     * reference so that the next getShopAndroidHandler builds a fresh one.
     */
    private void clearShopAndroidHandler() {
        try {
            if (mShopAndroidHandler != null) {
                mShopAndroidHandler.onDestroy();
            }
        } catch (Exception e) {
        }
        mShopAndroidHandler = null;
    }

    public ShopAndroidHandler getShopAndroidHandler() {
        // A new handler is built not only when none exists but also when the old one reports its
        // helper is not initialized. The no-argument Handler binds to the calling thread's Looper,
        // so the caller must be on a thread that has one, such as the main thread.
        if (mShopAndroidHandler == null || !mShopAndroidHandler.isHelperInited())
            mShopAndroidHandler = new ShopAndroidHandler(this.mHandler = new Handler());
        return mShopAndroidHandler;
    }

    public boolean isSigningEnabled() {
        return mIsSigning;
    }

    public boolean isVowelsLightedEnabled() {
        return mIsVowelsLighted;
    }

    public boolean isAllCapsEnabled() {
        return mIsAllCaps;
    }

    public boolean isSyllableEnabled() {
        return mIsSyllable;
    }

    public boolean isAddSoundsEnabled() {
        return mIsAddSounds;
    }

    public boolean isFPAutoTransitionEnabled() {
        return mIsFPAutoTransition;
    }

    public int getSlideShowChangeTime() {
        return mSlideShowChangeTime;
    }

    /**
     * Settings
     */

    public void storeSigning(boolean isSigning) {
        // Each store method writes the default preferences first and then the cached field, so its
        // getter reflects the change without a call to updateGameSettings.
        settingsEditor.putBoolean("SIGNING", isSigning);
        settingsEditor.commit();
        mIsSigning = isSigning;
    }

    public void storeVowelsLighting(boolean isVowelsLighted) {
        settingsEditor.putBoolean("VOWEL_LIGHTS", isVowelsLighted);
        settingsEditor.commit();
        mIsVowelsLighted = isVowelsLighted;
    }

    public void storeAllCaps(boolean isAllCaps) {
        settingsEditor.putBoolean("ALL_CAPS", isAllCaps);
        settingsEditor.commit();
        mIsAllCaps = isAllCaps;
    }

    public void storeSyllable(boolean isSyllable) {
        settingsEditor.putBoolean("SYLLABLE", isSyllable);
        settingsEditor.commit();
        mIsSyllable = isSyllable;
    }

    public void storeAddSounds(boolean isAddSounds) {
        settingsEditor.putBoolean("ADD_SOUNDS", isAddSounds);
        settingsEditor.commit();
        mIsAddSounds = isAddSounds;
    }

    public void storeFPAutoTransition(boolean isFPAutoTransition) {
        settingsEditor.putBoolean("FP_AUTO_TRANSITION", isFPAutoTransition);
        settingsEditor.commit();
        mIsFPAutoTransition = isFPAutoTransition;
    }

    public void storeSlideShowChangeTime(int slideShowChangeTime) {
        // Stored as a string because updateGameSettings reads it with getString and parses it; for
        // example, 5 is stored as "5".
        settingsEditor.putString("SLIDE_SHOW_CHANGE_TIME", String.valueOf(slideShowChangeTime));
        settingsEditor.commit();
        mSlideShowChangeTime = slideShowChangeTime;
    }

    /**
     * Requires mFindCardSets to be loaded through getFindCardSets or initFindCardDataSource first.
     * Each card's selection is saved under FP_CARD_STATE_ plus its image name, the same key that
     * initFindCardDataSource reads back, and all the puts go out in one commit.
     */
    public void storeSelectedCards() {
        for (CardSetModel modelElement : mFindCardSets) {
            prefsEditor.putBoolean(("FP_CARD_STATE_" + modelElement.getImage()), modelElement.isCardSelected());
        }
        prefsEditor.commit();
    }

    /**
     * CardSets models
     */

    public void initDataSource() {
        // Old models are disposed before the lists are replaced; mCardSets also holds the ads
        // models that were appended on the previous load.
        disposeCards(mCardSets);
        disposeCards(mCardSetsSecond);
        disposeCards(mCardSetsAds);
        System.gc();
        PlistParser parser = new PlistParser();

        mCardSets = new ArrayList<CardSetModel>(Arrays.asList(parser.parsePlist(getApplicationContext(), "flashcards.plist")));
        // The first entry of the main plist is dropped and the ads list is appended at the end.
        // For example, 10 parsed main entries and 3 ads entries give a main list of 9 + 3 = 12.
        mCardSets.remove(0);
        mCardSetsSecond = new ArrayList<CardSetModel>(Arrays.asList(parser.parsePlist(getApplicationContext(), "flashcards_second_set.plist")));
        mCardSetsAds = new ArrayList<CardSetModel>(Arrays.asList(parser.parsePlist(getApplicationContext(), "flashcards_adBase.plist")));
        mCardSets.addAll(mCardSetsAds);
    }

    public void initFindCardDataSource() {
        disposeCards(mFindCardSets);
        System.gc();
        PlistParser parser = new PlistParser();
        // Merges both find card plists into one list and then restores each card's saved
        // selection. When no card is saved as selected, the first card is selected so that at
        // least one is always chosen.
        mFindCardSets = new ArrayList<CardSetModel>(Arrays.asList(parser.parsePlist(getApplicationContext(), "find_card_flashcards.plist")));
        ArrayList listCardsSecond = new ArrayList<CardSetModel>(Arrays.asList(parser.parsePlist(getApplicationContext(), "game_flashcards_second_set.plist")));
        mFindCardSets.addAll(listCardsSecond);
        boolean isAnyCardSelected = false;
        for (CardSetModel modelElement : mFindCardSets) {
            modelElement.setCardSelection(mPreferences.getBoolean(("FP_CARD_STATE_" + modelElement.getImage()), false));
            if (modelElement.isCardSelected())
                isAnyCardSelected = true;
        }
        if (!isAnyCardSelected)
            mFindCardSets.get(0).setCardSelection(true);
    }

    /**
     * Loads only on first use: a list emptied by disposeCards is not null, so it is not reloaded
     * here.
     */
    public ArrayList<CardSetModel> getCardSets() {
        if (mCardSets == null)
            this.initDataSource();
        return mCardSets;
    }

    /**
     * Runs the full initDataSource, which also rebuilds mCardSets and mCardSetsAds.
     */
    public ArrayList<CardSetModel> getCardSetsSecond() {
        if (mCardSetsSecond == null)
            this.initDataSource();
        return mCardSetsSecond;
    }

    public ArrayList<CardSetModel> getCardSetsAds() {
        if (mCardSetsAds == null)
            this.initDataSource();
        return mCardSetsAds;
    }

    public ArrayList<CardSetModel> getFindCardSets() {
        if (mFindCardSets == null)
            this.initFindCardDataSource();
        return mFindCardSets;
    }

    /**
     * Maps a collection index to its list; 0 and any unknown index give the main list. The switch
     * compiles only if Constant.CARD_SET_SECOND and CARD_SET_LANGUAGES differ from 0 and from each
     * other.
     */
    public ArrayList<CardSetModel> getmCardSetByIndex(int index) {
        ArrayList<CardSetModel> cardSets = null;
        switch (index) {
            case 0:
                cardSets = this.getCardSets();
                break;
            case Constant.CARD_SET_SECOND:
                cardSets = this.getCardSetsSecond();
                break;
            case Constant.CARD_SET_LANGUAGES:
                cardSets = this.getCardSetsAds();
                break;
            default:
                cardSets = this.getCardSets();
                break;
        }
        return cardSets;
    }

    /**
     * Does nothing on null. Otherwise it disposes each model and empties the list in place, so
     * every holder of this reference sees an empty, non-null list.
     */
    public void disposeCards(ArrayList<CardSetModel> cardSets) {
        if (cardSets != null) {
            for (CardSetModel model : cardSets) {
                model.dispose();
            }
            cardSets.clear();
        }
    }

}
