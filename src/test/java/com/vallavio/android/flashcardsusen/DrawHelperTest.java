/*
 * Checks DrawHelper's unit conversions, screen height and tile grid on four configured screens,
 * each helper built from the application context.
 */
package com.vallavio.android.flashcardsusen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The grid rules of the card-set screens, worked out by hand as DrawHelper's comments do. The
 * framework's status bar is 24 dp.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawHelperTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneAtHighDensity() {
        DrawHelper helper = new DrawHelper(Host.app());
        assertFalse(helper.isTablet());
        // xhdpi has a density factor of 2, so 10 dp is 20 px and 20 px is 10 dp.
        assertEquals(20, helper.dpToPx(10));
        assertEquals(10, helper.pxToDp(20));
        // 1280 px less 48 px of status bar is 616 dp; 5% of 1280 px is 64 px, 32 dp.
        assertEquals(616, helper.getScreenHeight());
        assertEquals(32, helper.getCardSetScrollPaddingTop());
        assertEquals(0, helper.getCardSetScrollPaddingBottom());
        // Left padding of 18 dp on each side leaves 360 - 36 = 324 dp for the columns.
        assertEquals(18, helper.getCardSetScrollPaddingLeft());
        assertEquals(135, helper.getCardSetHeight());
        // (616 - 32 - 22 - 30) / (135 + 4) = 3.8; (360 - 36) / (89 + 6) = 3.4.
        assertEquals(3, helper.getCardSetRows());
        assertEquals(3, helper.getCardSetColumns());
        // (532 - 3 * 135) / 3 = 42.3, less 20%: 33; (324 - 3 * 89) / 2 = 28.5.
        assertEquals(33, helper.getCardSetRowsSpacing());
        assertEquals(28, helper.getCardSetColumnsSpacing());

        // The panel height is set through a static method, so it is reset to 0 afterwards to keep
        // later tests clear of the 40 dp cut (616 - 40 = 596).
        DrawHelper.setAdditionalPanelHeight(40);
        assertEquals(596, helper.getScreenHeight());
        DrawHelper.setAdditionalPanelHeight(0);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void tabletAtLowDensity() {
        DrawHelper helper = new DrawHelper(Host.app());
        // The 800 dp wide screen counts as a tablet, while the 360 dp phone above does not.
        assertTrue(helper.isTablet());
        // mdpi has a density factor of 1, so dp and px are equal.
        assertEquals(10, helper.dpToPx(10));
        assertEquals(105, helper.getCardSetImageWidth());
        assertEquals(157, helper.getCardSetHeight());
        // (1256 - 64 - 22 - 30) / 161 = 7.1; (800 - 16 - 16) / 111 = 6.9.
        assertEquals(7, helper.getCardSetRows());
        assertEquals(6, helper.getCardSetColumns());
        // (1140 - 7 * 157) / 7 = 5.9, less 20%: 4; (768 - 6 * 105) / 5 = 27.6.
        assertEquals(4, helper.getCardSetRowsSpacing());
        assertEquals(27, helper.getCardSetColumnsSpacing());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void phoneAtLowDensityTakesTheSmallSizes() {
        DrawHelper helper = new DrawHelper(Host.app());
        // The 320 dp mdpi phone takes the smallest image and label sizes, and the label is exactly
        // as wide as the image.
        assertEquals(81, helper.getCardSetImageWidth());
        assertEquals(95, helper.getCardSetImageHeight());
        assertEquals(81, helper.getCardSetLabelWidth());
        assertEquals(30, helper.getCardSetLabelHeight());
        // (456 - 24 - 22 - 30) / 129 = 2.9; one row or fewer would give no spacing.
        assertEquals(2, helper.getCardSetRows());
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-xhdpi")
    public void tabletAtHighDensityTakesTheLargeSizes() {
        DrawHelper helper = new DrawHelper(Host.app());
        // The 600 dp xhdpi tablet takes the largest sizes checked here, with the label again as
        // wide as the image.
        assertEquals(124, helper.getCardSetImageWidth());
        assertEquals(147, helper.getCardSetImageHeight());
        assertEquals(124, helper.getCardSetLabelWidth());
        assertEquals(42, helper.getCardSetLabelHeight());
    }
}
