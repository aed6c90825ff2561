package com.vallavio.android.flashcardsusen;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as a user starts it from the launcher, with the host doing its part; prints
 * what the main menu shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.prepare();
        MainMenuActivity menu = Host.startApp();
        System.out.println("Main menu:");
        int[] titles = {R.id.mm_category_1_title, R.id.mm_category_2_title, R.id.mm_category_3_title, R.id.mm_category_4_title};
        for (int id : titles) {
            System.out.println("  " + ((TextView) menu.findViewById(id)).getText());
        }
        System.out.println("  settings button: " + shown(menu.findViewById(R.id.mm_settings_button)));
        System.out.println("  buy-all offer: " + shown(menu.findViewById(R.id.mm_proposition)));
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
