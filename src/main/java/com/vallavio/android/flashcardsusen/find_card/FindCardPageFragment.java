/*
 * A picture-matching game page that shows one card's name and plays its sound, then has the player
 * tap the matching picture among four. onCreateView reads the display settings, inflates a layout
 * for the current orientation and calls onLevelRestart(ON_CREATE), which clears the tick and cross
 * marks, takes cards from FindCardActivity, decodes and downsizes four bitmaps and plays the
 * target sound. Taps go through onCardClicked; a correct tap completes the level and arms one
 * shared Timer task. That task either starts the next level itself or sets isReadyForNext so a
 * later tap can advance. The task and bitmaps are released in onDestroyView and onDestroy.
 */
package com.vallavio.android.flashcardsusen.find_card;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavio.android.flashcardsusen.Constant;
import com.vallavio.android.flashcardsusen.CardsBaseFragment;
import com.vallavio.android.flashcardsusen.FlashCardsApplication;
import com.vallavio.android.flashcardsusen.R;
import com.vallavio.android.flashcardsusen.cards.AutoResizeTextView;
import com.vallavio.android.flashcardsusen.datasource.CardModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FindCardPageFragment extends CardsBaseFragment {

    /**
     * RESTART keeps the current cards and bitmaps and only clears the marks and replays the sound.
     * NEXT draws fresh cards from the activity. ON_CREATE takes the activity's last random cards
     * and positions instead of drawing new ones.
     */
    private enum ResetType {
        RESTART, NEXT, ON_CREATE
    }

    private ViewGroup rootView;
    private AutoResizeTextView mNameTextView;
    private ImageView mImageView1, mImageView2, mImageView3, mImageView4;
    private ImageButton home_btn, restart_btn, sound_btn, sound_clone_btn, next_btn;
    /**
     * Index 0 is the target card, whose name is shown and whose sound is played.
     */
    private CardModel[] selectedCards = null;
    /**
     * For each of the four picture slots, the index into selectedCards shown there; the slot
     * holding 0 is the correct answer.
     */
    private ArrayList<Integer> randomCardIdxs = null;
    private boolean isLevelCompleted;
    /**
     * One timer thread for the fragment's whole life: tasks on it are cancelled and replaced, and
     * the timer itself is cancelled only in onDestroy.
     */
    private final Timer fpAutoSwitchTimer = new Timer();
    private TimerTask fpAutoSwitchTimerTask;
    private Bitmap imageDrawable1, imageDrawable2, imageDrawable3, imageDrawable4;
    private boolean isSigningEnabled;
    private boolean isVowelsLightEnabled;
    private boolean isAllCapsEnabled;
    private boolean isSyllableEnabled;
    private boolean isAutoSwitchEnabled;
    /**
     * Set only by the timer task when auto switch is off; together with isLevelCompleted it lets a
     * tap on a card or on the name start the next level.
     */
    private boolean isReadyForNext = false;

    /**
     * Reads the file from the expansion file under the xapk name prefix in two passes: a
     * bounds-only decode to size it, then a real decode. Returns null on IOException.
     */
    private Bitmap getBitmap(String fileName) {
        Bitmap image = null;
        FlashCardsApplication app = (FlashCardsApplication) getActivity()
                .getApplication();
        String fullFileName = app.getXapkName() + fileName;
        InputStream mInputStream;
        try {
            mInputStream = app.getExpansionFile().getInputStream(fullFileName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(mInputStream, null,
                    options);
            mInputStream.close();

            // Smallest whole divisor that brings the area to 90000 pixels or less; e.g. 1000x800
            // is 800000, 200000 at scale 2 and about 88889 at scale 3, so scale is 3.
            int scale = 1;
            final double max = 300 * 300;
            while (true) {
                double current = options.outWidth * options.outHeight
                        * (1.0 / Math.pow(scale, 2));
                if (current <= max)
                    break;
                scale++;
            }

            // The bounds pass consumed and closed the first stream, so the file is opened again
            // for the real decode.
            mInputStream = app.getExpansionFile().getInputStream(fullFileName);
            if (scale > 1) {
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = scale;
                // RGB_565 has no alpha and uses half the memory of ARGB_8888.
                options2.inPreferredConfig = Bitmap.Config.RGB_565;

                Bitmap bmp = BitmapFactory.decodeStream(mInputStream, null,
                        options2);
                int height = bmp.getHeight();
                int width = bmp.getWidth();
                double ratio = (double) width / height;
                // rescale so the image area equals max, keeping the aspect ratio
                double newHeight = Math.sqrt(max / ratio);
                // E.g. a 500x400 decode gives ratio 1.25, newHeight sqrt(72000) ≈ 268.3 and
                // newWidth ≈ 335.4, so the result is 335x268. Because sampling leaves the area
                // under max, this step usually enlarges the bitmap slightly.
                double newWidth = (newHeight / height) * width;

                image = Bitmap.createScaledBitmap(bmp, (int) newWidth, (int) newHeight, true);
            } else {
                // The image already fits within 300*300 pixels, so it is decoded at full size.
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inPreferredConfig = Bitmap.Config.RGB_565;
                image = BitmapFactory.decodeStream(mInputStream, null,
                        options2);
            }

            mInputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return image;
    }

    /**
     * Maps a slot 0–3 to the ID of its tick (isYes) or cross overlay; any other slot gives 0.
     */
    private int getSelectedCardAnswerId(boolean isYes, int cardIdx) {
        if (isYes) {
            switch (cardIdx) {
                case 0:
                    return R.id.fp_question_card_1_yes;
                case 1:
                    return R.id.fp_question_card_2_yes;
                case 2:
                    return R.id.fp_question_card_3_yes;
                case 3:
                    return R.id.fp_question_card_4_yes;
            }
        } else {
            switch (cardIdx) {
                case 0:
                    return R.id.fp_question_card_1_no;
                case 1:
                    return R.id.fp_question_card_2_no;
                case 2:
                    return R.id.fp_question_card_3_no;
                case 3:
                    return R.id.fp_question_card_4_no;
            }
        }

        return 0;
    }

    /**
     * id is the slot index 0–3, not a view ID.
     */
    private void onCardClicked(int id) {

        // After a correct answer, taps are ignored until the timer has set isReadyForNext. In
        // auto-switch mode that flag is never set, so only the timer advances.
        if (isLevelCompleted) {
            if (isReadyForNext) {
                onLevelRestart(ResetType.NEXT);
            }
        } else {
            ImageView imageView = null;
            // Correct only when this slot shows selectedCards[0].
            if (randomCardIdxs.get(id) == 0) {
                isLevelCompleted = true;
                ((FindCardActivity) getActivity()).playSound("game_correct");
                imageView = (ImageView) rootView.findViewById(getSelectedCardAnswerId(true, id));

                // In manual mode the next button becomes usable at once; alpha 255 is full opacity
                // against the dimmed 64 set on restart.
                if (!isAutoSwitchEnabled) {
                    next_btn.setEnabled(true);
                    next_btn.setAlpha(255);
                }

                onLevelRestartLater(ResetType.NEXT);
            } else {
                ((FindCardActivity) getActivity()).playSound("game_wrong");
                // A wrong tap leaves the level open, so the player can keep trying and crosses
                // accumulate.
                imageView = (ImageView) rootView.findViewById(getSelectedCardAnswerId(false, id));
            }

            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always clears all eight answer marks and dims the next button, whatever the reset type.
     */
    private void onLevelRestart(ResetType resetType) {

        rootView.findViewById(R.id.fp_question_card_1_yes).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_1_no).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_2_yes).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_2_no).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_3_yes).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_3_no).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_4_yes).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_4_no).setVisibility(View.GONE);

        next_btn.setEnabled(false);
        next_btn.setAlpha(64);

        isLevelCompleted = false;
        isReadyForNext = false;
        // A switch still pending from the level left behind would mark this one as ready.
        if (fpAutoSwitchTimerTask != null) {
            fpAutoSwitchTimerTask.cancel();
            fpAutoSwitchTimer.purge();
        }

        // RESTART skips this block, so the same cards and bitmaps stay on screen.
        if (resetType == ResetType.NEXT || resetType == ResetType.ON_CREATE) {
            FindCardActivity fcActivity = ((FindCardActivity) getActivity());

            if (resetType == ResetType.ON_CREATE) {
                selectedCards = fcActivity.getLastRandomCards();
                randomCardIdxs = fcActivity.getLastRandomCardPositions();
            } else {
                selectedCards = fcActivity.getRandomCards();
                randomCardIdxs = fcActivity.getRandomCardPositions();
            }

            // The previous level's bitmaps are recycled before the four new ones replace them.
            disposeBitmaps();

            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Calibri.ttf");
            mNameTextView.setTypeface(tf);
            setFormattedText(mNameTextView, selectedCards[0].getName());

            String upperPath = "cards/";
            // Slot n shows selectedCards[randomCardIdxs.get(n)]; e.g. positions 2,0,3,1 put the
            // target picture in slot 2. A failed load leaves a null bitmap and an empty view.
            imageDrawable1 = getBitmap(upperPath + selectedCards[randomCardIdxs.get(0)].getImage() + ".jpg");
            imageDrawable2 = getBitmap(upperPath + selectedCards[randomCardIdxs.get(1)].getImage() + ".jpg");
            imageDrawable3 = getBitmap(upperPath + selectedCards[randomCardIdxs.get(2)].getImage() + ".jpg");
            imageDrawable4 = getBitmap(upperPath + selectedCards[randomCardIdxs.get(3)].getImage() + ".jpg");

            mImageView1.setImageBitmap(imageDrawable1);
            mImageView2.setImageBitmap(imageDrawable2);
            mImageView3.setImageBitmap(imageDrawable3);
            mImageView4.setImageBitmap(imageDrawable4);

        }

        ((FindCardActivity) getActivity()).playSound(selectedCards[0].getImage());
    }


    /**
     * Settings are read before onLevelRestart, because setFormattedText and the auto-switch logic
     * depend on them. Every view it touches is looked up before that call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        isSigningEnabled = FlashCardsApplication.getInstance().isSigningEnabled();
        isVowelsLightEnabled = FlashCardsApplication.getInstance().isVowelsLightedEnabled();
        isAllCapsEnabled = FlashCardsApplication.getInstance().isAllCapsEnabled();
        isSyllableEnabled = FlashCardsApplication.getInstance().isSyllableEnabled();
        isAutoSwitchEnabled = FlashCardsApplication.getInstance().isFPAutoTransitionEnabled();

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_find_cards_slide_page_h, container, false);
        }
        else {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_find_cards_slide_page_v, container, false);
        }

        mNameTextView = (AutoResizeTextView) rootView.findViewById(R.id.fp_active_card);
        // The name text shows only when signing is enabled, but it is still filled and still
        // clickable code-wise.
        mNameTextView.setVisibility(isSigningEnabled ? View.VISIBLE : View.GONE);

        mImageView1 = (ImageView) rootView.findViewById(R.id.fp_question_card_1);
        mImageView2 = (ImageView) rootView.findViewById(R.id.fp_question_card_2);
        mImageView3 = (ImageView) rootView.findViewById(R.id.fp_question_card_3);
        mImageView4 = (ImageView) rootView.findViewById(R.id.fp_question_card_4);

        home_btn = (ImageButton) rootView.findViewById(R.id.fp_cards_home);
        restart_btn = (ImageButton) rootView.findViewById(R.id.fp_cards_restart);
        sound_btn = (ImageButton) rootView.findViewById(R.id.fp_cards_sound);
        // The clone sound button can be absent from a layout; it is null-checked before use below.
        sound_clone_btn = (ImageButton) rootView.findViewById(R.id.fp_cards_sound_clone);
        next_btn = (ImageButton) rootView.findViewById(R.id.fp_cards_next);

        // Runs before any listener is attached, so the first level is fully set up before taps are
        // handled.
        onLevelRestart(ResetType.ON_CREATE);

        mImageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardClicked(0);
            }
        });

        mImageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardClicked(1);
            }
        });

        mImageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardClicked(2);
            }
        });

        mImageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardClicked(3);
            }
        });

        home_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        restart_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLevelRestart(ResetType.RESTART);
            }
        });

        next_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLevelRestart(ResetType.NEXT);
            }
        });

        // Tapping the name advances only under the same conditions as tapping a card after a
        // correct answer.
        mNameTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLevelCompleted && isReadyForNext) {
                    onLevelRestart(ResetType.NEXT);
                }
            }
        });

        // Replays the target card's sound for the current level.
        sound_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FindCardActivity) getActivity()).playSound(selectedCards[0].getImage());
            }
        });


        // The timer advances levels in auto mode, so restart and next are hidden. Whether the
        // clone button exists decides how the next button is hidden.
        if (isAutoSwitchEnabled) {
            if (sound_clone_btn != null) {
                restart_btn.setVisibility(View.INVISIBLE);
                next_btn.setVisibility(View.GONE);
                sound_clone_btn.setVisibility(View.INVISIBLE);
            } else {
                restart_btn.setVisibility(View.INVISIBLE);
                next_btn.setVisibility(View.INVISIBLE);
            }
        }

        return rootView;
    }

    /**
     * '=' marks syllable breaks and becomes '-' or is dropped. The first "[...]" pair marks a part
     * to colour blue, and all brackets are removed from the shown text.
     */
    private void setFormattedText(TextView tv, String text) {

        if (isAllCapsEnabled) {
            text = text.toUpperCase();
        }

        text = text.replaceAll("=", isSyllableEnabled ? "-" : "");

        Spannable finalText = null;
        if (text.contains("[")) {
            // Indexes are taken before the brackets are removed. For "ca[t]", start is 2 and end
            // is 4; the text becomes "cat", and the span 2 to end-1 = 3 covers "t".
            int start = text.indexOf("[");
            int end = text.indexOf("]");

            text = text.replace("[", "");
            text = text.replace("]", "");

            finalText = new SpannableString(text);
            if (isVowelsLightEnabled) {
                // The vowel-highlighted Spannable replaces the plain one, and the blue span is
                // then set on top of it.
                finalText = transformVowels(text);
            }

            finalText.setSpan(new ForegroundColorSpan(Color.BLUE), start, end - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            if (isVowelsLightEnabled) {
                finalText = transformVowels(text);
            } else {
                finalText = new SpannableString(text);
            }
        }

        tv.setText(finalText);
    }

    /**
     * Each bitmap is recycled at most once, then nulled; each recycle has its own try, so one
     * failure does not skip the rest.
     */
    private void disposeBitmaps() {
        if (imageDrawable1 != null && !imageDrawable1.isRecycled()) {
            try {
                imageDrawable1.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageDrawable1 = null;
        }

        if (imageDrawable2 != null && !imageDrawable2.isRecycled()) {
            try {
                imageDrawable2.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageDrawable2 = null;
        }

        if (imageDrawable3 != null && !imageDrawable3.isRecycled()) {
            try {
                imageDrawable3.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageDrawable3 = null;
        }

        if (imageDrawable4 != null && !imageDrawable4.isRecycled()) {
            try {
                imageDrawable4.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageDrawable4 = null;
        }
    }

    /**
     * Cancels a pending level switch so it cannot run onLevelRestart after the view is gone, then
     * drops the view references and frees the bitmaps.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (fpAutoSwitchTimerTask != null) {
            fpAutoSwitchTimerTask.cancel();
            fpAutoSwitchTimer.purge();
        }

        mNameTextView = null;
        mImageView1 = null;
        mImageView2 = null;
        mImageView3 = null;
        mImageView4 = null;
        disposeBitmaps();
    }

    @Override
    public void onDestroy() {
        // Ends the switch timer's thread with the game.
        fpAutoSwitchTimer.cancel();
        super.onDestroy();
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so any pending one is cancelled and a new
     * task is built. This keeps at most one switch pending.
     */
    private void onLevelRestartLater(final ResetType resetType) {

        if (fpAutoSwitchTimerTask != null) {
            fpAutoSwitchTimerTask.cancel();
            fpAutoSwitchTimer.purge();
        }

        fpAutoSwitchTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer's own thread, and views may only be changed on the UI
                // thread, so the work is posted there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is checked when the task fires, not when it is scheduled.
                        if (isAutoSwitchEnabled) {
                            onLevelRestart(resetType);
                        } else {
                            isReadyForNext = true;
                        }
                    }
                });
            }
        };

        // The constant is in seconds and schedule takes milliseconds; e.g. a value of 2.5 gives a
        // 2500 ms delay.
        fpAutoSwitchTimer.schedule(fpAutoSwitchTimerTask, (long) (Constant.FP_NEW_LEVEL_AUTO_START_TIME * 1000));
    }
}
