package com.vallavio.android.flashcardsusen.about;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.widget.ListView;

import com.vallavio.android.flashcardsusen.FlashCardsApplication;
import com.vallavio.android.flashcardsusen.R;

public class AboutActivity extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Volume keys control the music stream
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Inflate the about preferences from an XML resource
    addPreferencesFromResource(R.xml.preferences);

    // Remove preferences that don't apply for the About PreferenceScreen

    // Preference: Vowels Color Scheme
    CheckBoxPreference mCheckBoxPref = (CheckBoxPreference) findPreference("VOWEL_LIGHTS");
    // The checkbox is detached from the root screen so that it is not listed on the About view.
    getPreferenceScreen().removePreference(mCheckBoxPref);

    // Preference: All Caps
    CheckBoxPreference allCapsPref = (CheckBoxPreference) findPreference("ALL_CAPS");
    
    // Preference: Syllable
    CheckBoxPreference mCheckBoxPrefSyllable = (CheckBoxPreference) findPreference("SYLLABLE");
    getPreferenceScreen().removePreference(mCheckBoxPrefSyllable);

    // This is the ListView that PreferenceActivity shows its preference rows in.
    ListView list = (ListView) findViewById(android.R.id.list);
    final float scale = list.getContext().getResources().getDisplayMetrics().density;
    // Converts 1 dp to pixels, rounding to the nearest value: density 1.5 gives (int)(1.5 + 0.5) =
    // 2 px, and density 0.75 gives (int)(1.25) = 1 px.
    list.setDividerHeight((int) (1 * scale + 0.5f));

    // Navigate to URL website
    Preference urlPref = findPreference("ABOUT_APP_BUTTONS_URL");
    // The URL text is underlined so that the summary reads as a link.
    urlPref.setSummary(Html.fromHtml("<u>" + getString(R.string.about_contact_url_text) + "</u>"));

    urlPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Go to the website
        String url = getResources().getString(R.string.about_contact_url_text);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
          url = "http://" + url;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
        return true;
      }
    });

    // Navigate to Email intent
    Preference emailPref = findPreference("ABOUT_APP_BUTTONS_EMAIL");
    // The second email string is shown underlined and is also used below as the recipient.
    emailPref.setSummary(Html.fromHtml(getString(R.string.about_contact_email_1) + " <u>"
        + getString(R.string.about_contact_email_2) + "</u>"));

    emailPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Setup Send Email Intent
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // Setup message parameters
        emailIntent.setType("text/plain");
        // EXTRA_EMAIL takes a String array of recipients, hence the one-element array.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getResources()
            .getString(R.string.about_contact_email_2) });

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(
            R.string.feedback_email_subject));

        // Launch Email intent
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        return true;
      }
    });

    // Copyright
    Preference copyrightPref = findPreference("ABOUT_APP_BUTTONS_COPYRIGHT");
    copyrightPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
        builder.setMessage(getString(R.string.about_main_text1) + getString(R.string.about_main_text2)
            + getString(R.string.about_copyright_text)).setCancelable(false).setPositiveButton(
            "OK", null);
        AlertDialog alert = builder.create();
        alert.show();
        return true;
      }
    });
    
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // The All Caps checkbox stays on this screen and may have been toggled, so the settings are
    // reloaded before teardown.
    FlashCardsApplication.getInstance().updateGameSettings();
    super.onDestroy();
  }
}
