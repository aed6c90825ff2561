/*
 * Computes the card-set grid layout in dp from a Context's display metrics. Screen size is reduced
 * by the status bar and an optional extra panel. Scroll paddings are percentages of the screen,
 * and image and label sizes are fixed values chosen by tablet flag and density. getCardSetRows and
 * getCardSetColumns divide the free space by one cell size, and the spacing methods spread what
 * remains between cells, recomputing every input on each call. The extra panel height is static,
 * so a value set through setAdditionalPanelHeight affects every instance until changed.
 */
package com.vallavio.android.flashcardsusen;

import android.content.Context;
import android.util.DisplayMetrics;

public class DrawHelper {

    /**
     * Supplies resources and display metrics for every calculation; no result is cached.
     */
    Context mContext;
    /**
     * Height in pixels of an extra panel taken off the screen height; shared by all instances and
     * 0 until set.
     */
    private static int additionalPanelHeight = 0;


    public DrawHelper(Context context) {
        mContext = context;
    }

    /**
     * Takes pixels, because getScreenHeight subtracts it before converting to dp.
     */
    public static void setAdditionalPanelHeight(int value){
        additionalPanelHeight = value;
    }

    public boolean isTablet() {
        return mContext.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Scales by densityDpi / 160 and rounds, e.g. 10 dp at 240 dpi gives 15 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Inverse of dpToPx, e.g. 300 px at 240 dpi gives 200 dp; rounding means a round trip may be
     * off by one.
     */
    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int dp = Math.round(px / (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }

    /**
     * Example: 800 px tall, 38 px status bar, no extra panel and 240 dpi give (800 - 38) / 1.5 =
     * 508 dp.
     */
    public int getScreenHeight() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        int screenHeight = metrics.heightPixels;
        // getIdentifier returns 0 when the system dimen is absent, and then the full height is
        // kept.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            screenHeight -= mContext.getResources().getDimensionPixelSize(resourceId);
        }

        return pxToDp(screenHeight - additionalPanelHeight);
    }

    public int getScreenWidth() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return pxToDp(metrics.widthPixels);
    }

    /**
     * Uses the full pixel height, status bar included, unlike getScreenHeight. Density strictly
     * above 160 picks the HDPI percentage, so exactly 160 uses LDPI. Example: 800 px at 240 dpi,
     * 5% is 40 px, 27 dp.
     */
    public int getCardSetScrollPaddingTop() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float screenHeight = metrics.heightPixels;

        int paddingPercentage = metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM ? Constant.CARD_SETS_SCROLL_PADDING_TOP_PERCENT_HDPI : Constant.CARD_SETS_SCROLL_PADDING_TOP_PERCENT_LDPI;
        int paddingPx = Math.round((screenHeight / 100) * paddingPercentage);

        return pxToDp(paddingPx);
    }

    public int getCardSetScrollPaddingBottom() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float screenHeight = metrics.heightPixels;

        int paddingPercentage = metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM ? Constant.CARD_SETS_SCROLL_PADDING_BOTTOM_PERCENT_HDPI : Constant.CARD_SETS_SCROLL_PADDING_BOTTOM_PERCENT_LDPI;
        int paddingPx = Math.round((screenHeight / 100) * paddingPercentage);

        return pxToDp(paddingPx);
    }

    /**
     * Width-based like the right padding: 480 px at 240 dpi, 5% is 24 px, 16 dp; at medium density
     * or below only 2% is used.
     */
    public int getCardSetScrollPaddingLeft() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float screenWidth = metrics.widthPixels;

        int paddingPercentage = metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM ? Constant.CARD_SETS_SCROLL_PADDING_LEFT_PERCENT_HDPI : Constant.CARD_SETS_SCROLL_PADDING_LEFT_PERCENT_LDPI;
        int paddingPx = Math.round((screenWidth / 100) * paddingPercentage);

        return pxToDp(paddingPx);
    }
    public int getCardSetScrollPaddingRight() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float screenWidth = metrics.widthPixels;

        int paddingPercentage = metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM ? Constant.CARD_SETS_SCROLL_PADDING_RIGHT_PERCENT_HDPI : Constant.CARD_SETS_SCROLL_PADDING_RIGHT_PERCENT_LDPI;
        int paddingPx = Math.round((screenWidth / 100) * paddingPercentage);

        return pxToDp(paddingPx);
    }
    /**
     * Returns the constant as dp without density scaling; the density test only selects which
     * constant applies.
     */
    public int getCardSetImageWidth() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        float imageWidth = 0;
        if (isTablet()) {
            imageWidth = metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM ?
                    Constant.CARD_SET_IMAGE_WIDTH_TABLET_HDPI :
                    Constant.CARD_SET_IMAGE_WIDTH_TABLET_LDPI;

        } else {
            imageWidth = metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM ?
                    Constant.CARD_SET_IMAGE_WIDTH_PHONE_HDPI :
                    Constant.CARD_SET_IMAGE_WIDTH_PHONE_LDPI;
        }

        return Math.round(imageWidth);
    }

    public int getCardSetImageHeight() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        float imageHeight = 0;
        if (isTablet()) {
            imageHeight = metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM ?
                    Constant.CARD_SET_IMAGE_HEIGHT_TABLET_HDPI :
                    Constant.CARD_SET_IMAGE_HEIGHT_TABLET_LDPI;

        } else {
            imageHeight = metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM ?
                    Constant.CARD_SET_IMAGE_HEIGHT_PHONE_HDPI :
                    Constant.CARD_SET_IMAGE_HEIGHT_PHONE_LDPI;
        }

        return Math.round(imageHeight);
    }

    /**
     * Label sizes follow the same tablet-then-density choice; for columns the label width counts
     * only when it is wider than the image.
     */
    public int getCardSetLabelWidth() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        float labelWidth = 0;
        if (isTablet()) {
            labelWidth = metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM ?
                    Constant.CARD_SET_LABEL_WIDTH_TABLET_HDPI :
                    Constant.CARD_SET_LABEL_WIDTH_TABLET_LDPI;

        } else {
            labelWidth = metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM ?
                    Constant.CARD_SET_LABEL_WIDTH_PHONE_HDPI :
                    Constant.CARD_SET_LABEL_WIDTH_PHONE_LDPI;
        }

        return Math.round(labelWidth);
    }

    public int getCardSetLabelHeight() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        float labelHeight = 0;
        if (isTablet()) {
            labelHeight = metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM ?
                    Constant.CARD_SET_LABEL_HEIGHT_TABLET_HDPI :
                    Constant.CARD_SET_LABEL_HEIGHT_TABLET_LDPI;

        } else {
            labelHeight = metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM ?
                    Constant.CARD_SET_LABEL_HEIGHT_PHONE_HDPI :
                    Constant.CARD_SET_LABEL_HEIGHT_PHONE_LDPI;
        }

        return Math.round(labelHeight);
    }

    /**
     * Cell height without padding, e.g. phone HDPI 105 + 30 = 135 dp.
     */
    public int getCardSetHeight() {
        return getCardSetImageHeight() + getCardSetLabelHeight();
    }

    public int getCardSetRows() {
        // Adds 4 dp per row to the cell height when counting rows.
        final int CARD_SET_VIEW_STATIC_PADDING = 2*2;
        float cardSetistHeight = getCardSetHeight() + CARD_SET_VIEW_STATIC_PADDING;
        // Vertical space cells cannot use: scroll paddings plus both fixed panels, 27 + 0 + 22 +
        // 30 = 79 dp in the running example.
        float scrollPadding = getCardSetScrollPaddingTop() + getCardSetScrollPaddingBottom()+
                Constant.CARD_SETS_PAGE_BOTTOM_PANEL_HEIGHT+ //Подгон под экран
                Constant.CARD_SETS_PAGE_TOP_PANEL_HEIGHT; //Верхний статус бар и стрелки

        // Floor keeps only whole rows: (508 - 79) / 139 = 3.08 gives 3.
        return (int) Math.floor( (getScreenHeight()-
                scrollPadding)/cardSetistHeight);
    }

    public int getCardSetColumns() {
        final int CARD_SET_VIEW_STATIC_PADDING = 3;
        // Cell width is the wider of image and label plus 3 dp on each side, e.g. 89 + 6 = 95.
        float cardSetSetWidth = Math.max(getCardSetImageWidth(), getCardSetLabelWidth()) + CARD_SET_VIEW_STATIC_PADDING*2;
        float scrollPadding = getCardSetScrollPaddingLeft() + getCardSetScrollPaddingRight();

        // Example: 320 dp wide minus 16 + 16 padding leaves 288, and 288 / 95 = 3.03 gives 3
        // columns.
        return (int) Math.floor( (getScreenWidth()-
                scrollPadding)/cardSetSetWidth);

    }

    public int getCardSetRowsSpacing() {

        int cardSetRows = getCardSetRows();

        // Zero or one row returns 0, so no gap is computed and the division below never sees zero
        // rows.
        if (cardSetRows <= 1) {
            return 0;
        }

        float scrollPadding = getCardSetScrollPaddingTop() + getCardSetScrollPaddingBottom()+
                Constant.CARD_SETS_PAGE_BOTTOM_PANEL_HEIGHT+ //Подгон под экран
                Constant.CARD_SETS_PAGE_TOP_PANEL_HEIGHT;
        // Leftover height after the rows, without the 4 dp per-row padding, e.g. 429 - 135 * 3 =
        // 24 dp.
        float cardSetsHeight = getScreenHeight()-scrollPadding - getCardSetHeight()*cardSetRows;

        // Divides by rows, not rows - 1, so the leftover is spread as one gap per row.
        float cardSetSpacing = cardSetsHeight / cardSetRows;

        // Keeps 80% of each gap and floors: 8 - 1.6 = 6.4 gives 6.
        return (int) Math.floor(cardSetSpacing - cardSetSpacing*0.2);
    }

    public int getCardSetColumnsSpacing() {
        float scrollPadding = getCardSetScrollPaddingLeft() + getCardSetScrollPaddingRight();
        // Leftover width uses the bare cell width without the 6 dp padding, e.g. 288 - 89 * 3 = 21
        // dp.
        float cardSetsWidth = getScreenWidth()-scrollPadding -
                Math.max(getCardSetImageWidth(), getCardSetLabelWidth()) *getCardSetColumns();

        // Spreads the leftover over the gaps between columns with no 20% reduction: 21 / 2 = 10.5,
        // floored to 10.
        float cardSetSpacing = cardSetsWidth / (getCardSetColumns() - 1);

        return (int) Math.floor(cardSetSpacing);

    }
}
