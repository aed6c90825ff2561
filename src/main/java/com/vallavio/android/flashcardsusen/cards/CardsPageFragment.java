/*
 * Shows one flash card as a pager page. It loads the card's picture from the application's
 * expansion file, reduced to about 360000 pixels, and places it in one of two image containers
 * depending on whether it would be too tall. The card name is styled from application settings:
 * upper case, syllable hyphens, vowel highlighting and a blue bracketed range. The page number
 * comes from the card's index in its set. The play, pause and sound buttons follow the hosting
 * CardsActivity's slide-show state, and updatePlayButton retries on a Timer until the buttons have
 * been laid out.
 */
package com.vallavio.android.flashcardsusen.cards;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavio.android.flashcardsusen.CardsBaseFragment;
import com.vallavio.android.flashcardsusen.FlashCardsApplication;
import com.vallavio.android.flashcardsusen.MainMenuActivity;
import com.vallavio.android.flashcardsusen.R;
import com.vallavio.android.flashcardsusen.datasource.CardModel;
import com.vallavio.android.flashcardsusen.datasource.CardSetModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class CardsPageFragment extends CardsBaseFragment {

    private FontFitTextView mNameTextView;
    private TextView mNumberTextView;
    private ImageView mImageView1;
    private ImageView mImageView2;
    private ViewGroup mContainerView1;
    private ViewGroup mContainerView2;
    private ImageButton pause_btn;
    private ImageButton play_btn;

    private CardModel mCardModel;
    private CardSetModel mCardSetModel;

    /**
     * Kept in a field so onDestroyView can remove it if the view is torn down before its first
     * draw.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    /**
     * Decoded card image, owned by this fragment; onDestroyView recycles it and clears the field.
     */
    private Bitmap imageDrawable;
    private ViewGroup rootView;

    /**
     * True only between onCreateView and onDestroyView, because setUserVisibleHint can be called
     * while no views exist.
     */
    private boolean isViewsInited = false;

    /**
     * One Timer per fragment, cancelled in onDestroy; a cancelled Timer rejects new tasks, which
     * the catch in updatePlayButton absorbs.
     */
    private Timer updateTimer = new Timer();
    /**
     * At most one pending retry is kept: the previous one is cancelled before a new one is
     * scheduled.
     */
    private TimerTask updateTask;

    private Rect txtBounds;
    private Paint textPaint;
    private View.OnClickListener soundListener;
    /**
     * Zero-based index of mCardModel in the set, set in onActivityCreated; it is passed to
     * playSound and shown plus one.
     */
    private int mPosition;
    private ImageButton sound_btn1;
    private ImageButton sound_btn2;

    private boolean isVowelsLightEnabled;
    private boolean isAllCapsEnabled;
    private boolean isSyllableEnabled;
    private boolean isSigningEnabled;

    /**
     * Decodes the image in two passes, first a bounds-only decode to choose the sample size and
     * then the real decode. It returns null when the expansion file cannot be read.
     */
    private Bitmap getBitmap(String path) {
        Bitmap resultBitmap;

        FlashCardsApplication application = (FlashCardsApplication) getActivity()
                .getApplication();
        String absPath = application.getXapkName() + path;

        try {
            InputStream mInputStream = application.getExpansionFile()
                    .getInputStream(absPath);

            BitmapFactory.Options options;
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(mInputStream, null, options);
            mInputStream.close();
            int sampleSize = 1;
            // Finds the smallest integer n with width*height/n² ≤ 360000. Example: 1200x900 is
            // 1,080,000 pixels; n=2 gives 270,000, so sampleSize becomes 2.
            while (true) {
                if (((options.outWidth * options.outHeight) * (1 / Math
                        .pow(sampleSize, 2))) > 360000) {
                    sampleSize++;
                    continue;
                } else {
                    break;
                }
            }
            // A fresh stream is needed because the bounds pass has consumed and closed the first
            // one.
            mInputStream = application.getExpansionFile().getInputStream(
                    absPath);

            // With sampleSize 1 the image already fits within 360000 pixels and is decoded at full
            // size; only larger images are subsampled and then rescaled.
            if (sampleSize > 1) {
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                // RGB_565 takes two bytes per pixel instead of four and keeps no alpha.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap tmpBitmap = BitmapFactory.decodeStream(mInputStream,
                        null, options);

                // Rescales the subsampled image to an area of about 360000 at the same aspect
                // ratio, which can enlarge it again. Example: 600x450 gives newHeight ≈ 519.6
                // and newWidth ≈ 692.8, so the result is 692x519.
                double height = tmpBitmap.getHeight();
                double width = tmpBitmap.getWidth();

                double maxSize = 360000;
                double factor = width / height;
                double newHeight = Math.sqrt(maxSize / factor);
                double newWidth = newHeight / height * width;

                resultBitmap = Bitmap.createScaledBitmap(tmpBitmap,
                        (int) newWidth, (int) newHeight, true);
            } else {
                options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                resultBitmap = BitmapFactory.decodeStream(mInputStream, null,
                        options);
            }

            mInputStream.close();
            return resultBitmap;
        } catch (IOException e) {
            // On failure the trace is printed and null is returned; callers must cope with a null
            // bitmap.
            e.printStackTrace();
        }

        return null;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Settings are read once per view creation; later changes show only when the page's view
        // is rebuilt.
        isSigningEnabled = FlashCardsApplication.getInstance().isSigningEnabled();
        isVowelsLightEnabled = FlashCardsApplication.getInstance().isVowelsLightedEnabled();
        isAllCapsEnabled = FlashCardsApplication.getInstance().isAllCapsEnabled();
        isSyllableEnabled = FlashCardsApplication.getInstance().isSyllableEnabled();

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_cards_slide_page, container, false);

        mNameTextView = (FontFitTextView) rootView.findViewById(R.id.fragment_cards_slide_page_name);
        mNumberTextView = (TextView) rootView.findViewById(R.id.fragment_cards_slide_page_number);
        mImageView1 = (ImageView) rootView.findViewById(R.id.fragment_cards_slide_page_image_1);
        mImageView2 = (ImageView) rootView.findViewById(R.id.fragment_cards_slide_page_image_2);
        mContainerView1 = (ViewGroup) rootView.findViewById(R.id.fragment_cards_slide_page_container_1);
        mContainerView2 = (ViewGroup) rootView.findViewById(R.id.fragment_cards_slide_page_container_2);
        play_btn = (ImageButton) rootView.findViewById(R.id.fragment_cards_slide_page_play_button);
        pause_btn = (ImageButton) rootView.findViewById(R.id.fragment_cards_slide_page_pause_button);

        ViewTreeObserver vto = rootView.getViewTreeObserver();

        // Runs just before the first draw, when the image views have been measured; earlier their
        // sizes would still be 0.
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                try {
                    // The available height is taken from the first slot and the width from the
                    // second.
                    float backHeight = mImageView1.getHeight();
                    float backWidth = mImageView2.getWidth();

                    String imagesFolder = "cards/";
                    String path = imagesFolder + mCardModel.getImage() + ".jpg";

                    // A null bitmap makes the next line throw; the catch below swallows it, so the
                    // page keeps showing no image.
                    imageDrawable = getBitmap(path);

                    float imageWidth = imageDrawable.getWidth();
                    float imageHeight = imageDrawable.getHeight();

                    mImageView1.setBackgroundColor(Color.rgb(255, 255, 255));
                    mImageView2.setBackgroundColor(Color.rgb(255, 255, 255));

                    // This is the height the image would take when fitted to the slot's width.
                    // Example: an 800x600 bitmap in a 400-wide, 250-high slot gives 300, which
                    // exceeds 250, so the second container is used.
                    double scaledImageHeight = (backWidth / imageWidth) * imageHeight;

                    if (scaledImageHeight > backHeight) {
                        mImageView2.setImageBitmap(imageDrawable);
                        mContainerView1.setVisibility(View.GONE);
                        mContainerView2.setVisibility(View.VISIBLE);
                    } else {
                        mImageView1.setImageBitmap(imageDrawable);
                        mContainerView1.setVisibility(View.VISIBLE);
                        mContainerView2.setVisibility(View.GONE);
                    }
                } catch (Exception e) {

                }

                // Stop PreDraw, because we only need image position initialization first time page is loaded
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                // Returning true lets the frame draw even when loading failed.
                return true;
            }
        };

        vto.addOnPreDrawListener(preDrawListener);

        View.OnClickListener homeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
                ((CardsActivity) getActivity()).disableSlideShow();
            }
        };

        rootView.findViewById(R.id.fragment_cards_slide_page_home_button_1).setOnClickListener(homeListener);
        rootView.findViewById(R.id.fragment_cards_slide_page_home_button_2).setOnClickListener(homeListener);

        // Kept in a field so it can be reattached whenever the slide show stops; while the show
        // runs, the sound buttons have no listener.
        soundListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CardsActivity) getActivity()).playSound(mPosition);
            }
        };

        sound_btn1 = (ImageButton) rootView.findViewById(R.id.fragment_cards_slide_page_sound_button_1);
        sound_btn1.setOnClickListener(soundListener);

        sound_btn2 = (ImageButton) rootView.findViewById(R.id.fragment_cards_slide_page_sound_button_2);
        sound_btn2.setOnClickListener(soundListener);

        // Toggles the activity's slide show. Starting it also plays the current card's sound at
        // once and dims the sound buttons (alpha 125 of 255) and disables them; stopping restores
        // them.
        View.OnClickListener playPauseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CardsActivity) getActivity()).getSlideShowState()) {
                    ((CardsActivity) getActivity()).disableSlideShow();

                    pause_btn.setVisibility(View.GONE);
                    play_btn.setVisibility(View.VISIBLE);

                    sound_btn1.setAlpha(255);
                    sound_btn1.setOnClickListener(soundListener);
                    sound_btn2.setAlpha(255);
                    sound_btn2.setOnClickListener(soundListener);
                } else {
                    ((CardsActivity) getActivity()).enableSlideShow();
                    ((CardsActivity) getActivity()).playSound(mPosition);

                    pause_btn.setVisibility(View.VISIBLE);
                    play_btn.setVisibility(View.GONE);

                    sound_btn1.setAlpha(125);
                    sound_btn1.setOnClickListener(null);
                    sound_btn2.setAlpha(125);
                    sound_btn2.setOnClickListener(null);
                }
            }
        };

        // Both buttons start visible so that both get laid out; updatePlayButton then hides the
        // one that doesn't match the slide-show state.
        pause_btn.setVisibility(View.VISIBLE);
        pause_btn.setOnClickListener(playPauseListener);

        play_btn.setVisibility(View.VISIBLE);
        play_btn.setOnClickListener(playPauseListener);
        // Fires after layout, so updatePlayButton sees real positions; the listener removes itself
        // after one run.
        play_btn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updatePlayButton();
                // play_btn is null if the view was destroyed before this layout pass.
                if (play_btn != null)
                    play_btn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        isViewsInited = true;

        return rootView;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no card set the page has nothing to show, so it opens the main menu, clearing any
        // activities above an existing instance, and finishes this activity.
        if (mCardSetModel == null) {
            Intent intent = new Intent(getActivity(), MainMenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        } else {
            // indexOf relies on CardModel.equals and yields -1 for a card not in the set, which
            // would display as 0. Example: the third card of ten shows "3 / 10".
            mPosition = Arrays.asList(mCardSetModel.getCards()).indexOf(mCardModel);
            mNumberTextView.setText((mPosition + 1) + " / " + mCardSetModel.getCards().length);
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Calibri.ttf");
            mNameTextView.setTypeface(font);
            mNumberTextView.setTypeface(font);
            mNameTextView.setVisibility(isSigningEnabled ? View.VISIBLE : View.GONE);
            setFormattedText(mNameTextView, mCardModel.getName());
        }
    }

    /**
     * Order matters: upper-casing and the '=' replacement run before the bracket positions are
     * read, so start and stop index the processed text.
     */
    private void setFormattedText(TextView textView, String text) {
        // A non-null link on the set turns off both upper-casing and vowel highlighting.
        if (isAllCapsEnabled && mCardSetModel.getmLink() == null) {
            text = text.toUpperCase();
        }

        // Example: "ap=ple" becomes "ap-ple" with syllables enabled and "apple" otherwise.
        text = text.replaceAll("=", isSyllableEnabled ? "-" : "");

        SpannableString spannableString;

        if (text.contains("[")) {
            int start = text.indexOf("[");
            int stop = text.indexOf("]");
            text = text.replace("[", "").replace("]", "");

            spannableString = new SpannableString(text);

            if(isVowelsLightEnabled && mCardSetModel.getmLink() == null) {
                spannableString = transformVowels(text);
            }

            // Indices were read with the brackets present; removing them shifts the range so that
            // stop - 1 is the exclusive end. Example: "a[bc]d" gives start 1 and stop 4, the text
            // becomes "abcd", and span 1 to 3 colours "bc". Only the first bracket pair is
            // coloured, and this span is added on top of any vowel spans.
            spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), start, (stop - 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            if(isVowelsLightEnabled && mCardSetModel.getmLink() == null) {
                spannableString = transformVowels(text);
            } else {
                spannableString = new SpannableString(text);
            }
        }

        textView.setText(spannableString);
    }

    /**
     * Метод проверки положения кнопки. Если она закрывает текст,
     * то она должна быть исчезнуть
     */
    private void updatePlayButton() {
        if (play_btn != null) {
            try {
                // getLeft() is 0 until the button has been laid out, so the check is retried every
                // 100 ms until a position exists.
                if (play_btn.getLeft() == 0) {
                    // Cancels any pending retry so that only one stays queued.
                    if (updateTask != null) {
                        updateTask.cancel();
                        updateTimer.purge();
                    }

                    // The timer runs on its own thread, so the retry is posted to the UI thread.
                    updateTask = new TimerTask() {
                        @Override
                        public void run() {
                            rootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    updatePlayButton();
                                }
                            });
                        }
                    };
                    updateTimer.schedule(updateTask, 100);
                } else {
                    // Measures the raw card name with the name view's paint, and txtBounds.right
                    // serves as the text's right edge.
                    txtBounds = new Rect();
                    textPaint = mNameTextView.getPaint();
                    textPaint.getTextBounds(mCardModel.getName(), 0, mCardModel.getName().length(), txtBounds);

                    // During a slide show pause is offered, otherwise play. The offered button is
                    // hidden when its left edge minus its own width falls left of the text's right
                    // edge. Example: left 600, width 80 and text right 550 give 520 < 550, so it
                    // is hidden.
                    if (((CardsActivity) getActivity()).getSlideShowState()) {
                        sound_btn1.setAlpha(125);
                        sound_btn1.setOnClickListener(null);
                        sound_btn2.setAlpha(125);
                        sound_btn2.setOnClickListener(null);

                        play_btn.setVisibility(View.GONE);

                        if ((pause_btn.getLeft() - pause_btn.getWidth()) < txtBounds.right) {
                            pause_btn.setVisibility(View.GONE);
                        } else {
                            pause_btn.setVisibility(View.VISIBLE);
                        }

                    } else {
                        sound_btn1.setAlpha(255);
                        sound_btn1.setOnClickListener(soundListener);
                        sound_btn2.setAlpha(255);
                        sound_btn2.setOnClickListener(soundListener);

                        pause_btn.setVisibility(View.GONE);

                        if ((play_btn.getLeft() - play_btn.getWidth()) < txtBounds.right) {
                            play_btn.setVisibility(View.GONE);
                        } else {
                            play_btn.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isViewsInited) {
            updatePlayButton();
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (((CardsActivity) getActivity()).getSlideShowState()) {
            sound_btn1.setAlpha(125);
            sound_btn1.setOnClickListener(null);
            sound_btn2.setAlpha(125);
            sound_btn2.setOnClickListener(null);
        } else {
            sound_btn1.setAlpha(255);
            sound_btn1.setOnClickListener(soundListener);
            sound_btn2.setAlpha(255);
            sound_btn2.setOnClickListener(soundListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The pre-draw listener may never have run, so it is removed here to avoid drawing into a
        // destroyed view.
        rootView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        isViewsInited = false;

        mNameTextView = null;
        mNumberTextView = null;
        mImageView1 = null;
        mImageView2 = null;
        mContainerView1 = null;
        mContainerView2 = null;
        // A retry still pending after this point sees play_btn null and does nothing.
        play_btn = null;
        pause_btn = null;

        // recycle frees the pixels immediately; the bitmap can't be used afterwards, so the field
        // is cleared.
        if (imageDrawable != null && !imageDrawable.isRecycled()) {
            try {
                imageDrawable.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageDrawable = null;
        }

        txtBounds = null;
        textPaint = null;
        sound_btn1 = null;
        sound_btn2 = null;
    }

    @Override
    public void onDestroy() {
        // Ends the retry timer's thread with the page.
        updateTimer.cancel();
        super.onDestroy();
    }

    /**
     * Both models must be set before onActivityCreated, which reads them; without a card set that
     * method returns to the main menu.
     */
    public void setCardModel(CardModel cardModel) {
        mCardModel = cardModel;
    }

    public void setCardSetModel(CardSetModel cardSetModel) {
        mCardSetModel = cardSetModel;
    }
}
