/*
 * Fragment base that gives subclasses one helper, transformVowels, which colours the vowels in a
 * string for display.
 */
package com.vallavio.android.flashcardsusen;

import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class CardsBaseFragment extends Fragment {

    /**
     * Paints the whole string in text_default first, then overlays card_name on each character
     * listed in Constant.VOWELS_LIST, so the later, narrower spans set the vowel colour.
     */
    public SpannableString transformVowels(String string) {
        String vowels[] = Constant.VOWELS_LIST;
        String letters[] = string.split("");
        SpannableString spannableString = new SpannableString(string);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_default)), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Older runtimes give split("") a leading empty element; offset is 1 there and 0 otherwise,
        // so letter j sits at text index j - offset.
        int offset = letters.length - string.length();
        for (int j = 0, letters_length = letters.length; j < letters_length; j++) {
            for (String vowel : vowels) {
                // Lowercasing first lets uppercase vowels match the lowercase list.
                if (vowel.equals(letters[j].toLowerCase())) {
                    // With offset 1, letter j = 2 of "мама" maps to text index 1 and gets a
                    // one-character span.
                    spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.card_name)), j - offset, j - offset + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Stops after the first matching vowel so each letter gets at most one colour
                    // span.
                    break;
                }
            }
        }

        return spannableString;
    }

}
