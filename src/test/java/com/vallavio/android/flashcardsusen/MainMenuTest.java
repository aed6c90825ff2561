package com.vallavio.android.flashcardsusen;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void startGoesThroughDownloaderToTheMenu() throws Exception {
        Host.prepare();
        MainMenuActivity menu = Host.startApp();

        assertEquals("FIRST COLLECTION", ((TextView) menu.findViewById(R.id.mm_category_1_title)).getText().toString());
        assertEquals("SECOND COLLECTION", ((TextView) menu.findViewById(R.id.mm_category_2_title)).getText().toString());
        assertEquals("FIND THE CARD", ((TextView) menu.findViewById(R.id.mm_category_3_title)).getText().toString());
        assertEquals("LANGUAGES", ((TextView) menu.findViewById(R.id.mm_category_4_title)).getText().toString());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.mm_settings_button).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.mm_proposition).getVisibility());
        assertTrue(!menu.isFinishing());
    }
}
