/*
 * Holds the app's shared constants: asset folder prefixes, in-app purchase product ids, intent
 * extra keys, feature switches, and the sizes and percentages that DrawHelper reads to lay out the
 * card-set grid. DrawHelper picks the HDPI variant when screen density is above medium and the
 * LDPI variant otherwise. It picks the tablet or phone variant from a boolean resource.
 */
package com.vallavio.android.flashcardsusen;

public class Constant {

    public static final String APP_TAG = "Flash Cards USEN";
    public static final String APP_PREFERENCES_TAG = "Flash Cards USEN";
    public static final int XAPK_VERSION = 28;
    public static final long XAPK_SIZE_BYTES = 154615534;

    public static final String APPLICATION_LICENSE_KEY = "YOUR_LICENSE_KEY_PLACEHOLDER";

    public static final String COUNTRY_CODE = "EN";
    /**
     * Folder prefixes end in a slash, so a file name can be appended directly.
     */
    public static final String CARD_VOICES = "voices/";
    /**
     * Product ids for the in-app purchases; each ends in the usen suffix that also appears in the
     * package name.
     */
    public static final String IN_APP_CARDS_UNLOCK_ID = "com.vallavio.android.flashcards.full_purchase.usen";
    public static final String IN_APP_FP_UNLOCK_ID = "com.vallavio.android.flashcards.full_game.usen";
    public static final String IN_APP_SP_UNLOCK_ID = "com.vallavio.android.flashcards.secondpak.usen";
    public static final String IN_APP_ALL_IN_UNLOCK_ID = "com.vallavio.android.flashcards.allinone.usen";
    public static final String AD_CARD_VOICES = "adbase/";
    public static final String AD_CARD_SET_IMAGES = "icons/";
    public static final String CARDS_IMAGES = "cards/";
    public static final String CARD_ADDITIONAL_SOUNDS = "addsounds/";
    public static final String CARD_SET_IMAGES = "cardsets/";




    public static final int FREE_ELEMENTS_CARDS = 3;
    public static final int FREE_FIND_CARD_ELEMENTS = 1;
    public static final String OLOLO_STRING = "ololoTest";
    public static final float FP_NEW_LEVEL_AUTO_START_TIME = 2.0f;
    /**
     * Lowercase Cyrillic vowels; CardsBaseFragment.transformVowels compares each lowercased letter
     * of a string against these entries.
     */
    public static final String[] VOWELS_LIST = {"а", "е", "ё", "и", "о", "у", "э", "ы", "ю", "я"};
    public static final int CARD_VIEW_STATIC_MARGIN = 10;
    public static final int CARDS_MENU = 0;
    public static final boolean ALL_CAPS = true;
    public static final boolean SYLLABLE_SETTING = false;
    public static final boolean VOWELS_LIGHT_SETTING = false;

    /**
     * Intent extra keys; field names and key text differ (INTENT_SELECTED_CARD_SET_INDEX maps to
     * ACTIVE_CARD_POSITION), so search by constant, not by key string.
     */
    public static final String INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY = "com.vallavio.android.flashcards.INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY";
    public static final String INTENT_SELECTED_CARD_SET_INDEX = "com.vallavio.android.flashcards.ACTIVE_CARD_POSITION";
    public static final String INTENT_SELECTED_CARD_SET_PAGE = "com.vallavio.android.flashcards.ACTIVE_CARD_PAGE";
    public static final String INTENT_SELECTED_SET_CATEGORY_INDEX = "com.vallavio.android.flashcards.ACTIVE_SET_POSITION";
    public static final String INTENT_CARD_SET_SCROLL_PAGE_POSITION = "com.vallavio.android.flashcards.CARD_SET_SCROLL_PAGE_POSITION";
    /**
     * Top and bottom panel heights in dp that DrawHelper subtracts from the screen height before
     * counting card-set rows and row spacing.
     */
    public static final int CARD_SETS_PAGE_TOP_PANEL_HEIGHT = 30;
    public static final int CARD_SETS_PAGE_BOTTOM_PANEL_HEIGHT = 22;
    /**
     * Card-set image and label sizes in dp, returned unscaled by DrawHelper. A cell's width is the
     * wider of image and label, and its height is image plus label, e.g. phone HDPI 105 + 30 =
     * 135.
     */
    public static final int CARD_SET_IMAGE_WIDTH_PHONE_HDPI = 89;
    public static final int CARD_SET_IMAGE_WIDTH_PHONE_LDPI = 81;
    public static final int CARD_SET_IMAGE_HEIGHT_PHONE_HDPI = 105;
    public static final int CARD_SET_IMAGE_HEIGHT_PHONE_LDPI = 95;
    public static final int CARD_SET_LABEL_WIDTH_PHONE_HDPI = 89;
    public static final int CARD_SET_LABEL_WIDTH_PHONE_LDPI = 81;
    public static final int CARD_SET_LABEL_HEIGHT_PHONE_HDPI = 30;
    public static final int CARD_SET_LABEL_HEIGHT_PHONE_LDPI = 30;
    public static final int CARD_SET_IMAGE_WIDTH_TABLET_HDPI = 124;
    public static final int CARD_SET_IMAGE_WIDTH_TABLET_LDPI = 105;
    public static final int CARD_SET_IMAGE_HEIGHT_TABLET_HDPI = 147;
    public static final int CARD_SET_IMAGE_HEIGHT_TABLET_LDPI = 124;
    public static final int CARD_SET_LABEL_WIDTH_TABLET_HDPI = 124;
    public static final int CARD_SET_LABEL_WIDTH_TABLET_LDPI = 105;
    public static final int CARD_SET_LABEL_HEIGHT_TABLET_HDPI = 42;
    public static final int CARD_SET_LABEL_HEIGHT_TABLET_LDPI = 33;
    public static final int CARD_SET_VIEW_MIN_PADDING_HORIZONTAL = 3;
    public static final int CARD_SET_VIEW_MIN_PADDING_VERTICAL = 2;
    /**
     * Scroll paddings as percentages of the pixel screen height (top, bottom) or width (left,
     * right). Both bottom values are 0, so the bottom padding is always 0.
     */
    public static final int CARD_SETS_SCROLL_PADDING_TOP_PERCENT_HDPI = 5;
    public static final int CARD_SETS_SCROLL_PADDING_TOP_PERCENT_LDPI = 5;
    public static final int CARD_SETS_SCROLL_PADDING_BOTTOM_PERCENT_HDPI = 0;
    public static final int CARD_SETS_SCROLL_PADDING_BOTTOM_PERCENT_LDPI = 0;
    public static final int CARD_SETS_SCROLL_PADDING_LEFT_PERCENT_HDPI = 5;
    public static final int CARD_SETS_SCROLL_PADDING_LEFT_PERCENT_LDPI = 2;
    public static final int CARD_SETS_SCROLL_PADDING_RIGHT_PERCENT_HDPI = 5;
    public static final int CARD_SETS_SCROLL_PADDING_RIGHT_PERCENT_LDPI = 2;

    public static final int CARD_SET_LANGUAGES = 3;
    public static final int CARD_SET_FIRST = 1;
    public static final int CARD_SET_SECOND = 2;
    public static final int CARD_SETS_SECOND_SOUND_DELAY = 500;

}
