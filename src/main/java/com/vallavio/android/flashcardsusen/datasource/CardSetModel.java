/*
 * Holds one card set as parsed from the plist, plus a selection flag and a lazily loaded icon
 * bitmap. getImageDrawable decodes the icon once from the expansion file through getBitmap and
 * caches it until dispose recycles it, after which the next call decodes again. The context passed
 * in must be the FlashCardsApplication instance, because getBitmap casts it to reach the expansion
 * file and its path prefix.
 */
package com.vallavio.android.flashcardsusen.datasource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vallavio.android.flashcardsusen.FlashCardsApplication;

import java.io.IOException;
import java.io.InputStream;

public class CardSetModel {
	private String mImage;
	private String mName;
	/**
	 * Null when the plist entry had no card key; empty when it had one but every card entry was
	 * skipped.
	 */
	private CardModel[] mCards;
	private String mTitleAlert;
	private String mAlert;
	private String mLink;
    private Context mContext;
    private Bitmap imageDrawable;
    private InputStream mInputStream;
    private boolean isCardSelected = false;
	
	public CardSetModel(Context ctx, String image, String name, CardModel[] cards, String titleAlert, String alert, String link) {
		mImage = image;
		mName = name;
		mCards = cards;
		mTitleAlert = titleAlert;
		mAlert = alert;
		mLink = link;
        mContext = ctx;
	}

    public void setCardSelection(boolean b){
        isCardSelected = b;
    }

    public boolean isCardSelected(){
        return isCardSelected;
    }

    public void dispose(){
        if (imageDrawable != null
                && !imageDrawable.isRecycled()){
            imageDrawable.recycle();
            imageDrawable = null;
        }
    }

	public String getImage() {
		return mImage;
	}

	public String getName() {
		return mName;
	}

	public CardModel[] getCards() {
		return mCards;
	}

	public String getmTitleAlert() {
		return mTitleAlert;
	}

	public String getmAlert() {
		return mAlert;
	}

	public String getmLink() {
		return mLink;
	}

    public Bitmap getImageDrawable() {
        if (imageDrawable == null){
            // Sets that carry a link read their image from icons/, others from cardsets/;
            // getBitmap then prepends the expansion prefix.
            imageDrawable = getBitmap(((mLink != null) ? "icons/" : "cardsets/") + getImage());
        }
        return imageDrawable;
    }

    /**
     * Load an image from the expansion file, scaled down to about 200x200 pixels
     * @param fileName
     * @return Bitmap icon, or null on read error
     */
    private Bitmap getBitmap(String fileName) {
        FlashCardsApplication appInstance = ((FlashCardsApplication)mContext);

        Bitmap bmp = null;
        String fullFilePath = appInstance.getXapkName() + fileName;
        try {
            mInputStream = appInstance.getExpansionFile().getInputStream(fullFilePath);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds-only decode fills outWidth and outHeight without allocating pixels, but
            // it consumes the stream, so the file is opened again below.
            BitmapFactory.decodeStream(mInputStream, null, options);
            mInputStream.close();

            double maxPixels = 200.0 * 200.0;
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            int pixelSample = 1;

            // Finds the smallest sample factor whose pixel count divided by its square fits
            // 200x200. Example: 1000x800 is 800000 pixels; factors 2, 3 and 4 give 200000, 88889
            // and 50000, so the loop stops at 5 with 32000.
            while (imageWidth * imageHeight * (1 / Math.pow(pixelSample, 2)) > maxPixels) {
                pixelSample++;
            }
            mInputStream = appInstance.getExpansionFile().getInputStream(fullFilePath);

            if (pixelSample > 1) {
                options.inSampleSize = pixelSample;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeStream(mInputStream, null, options);

                int height = bmp.getHeight();
                int width = bmp.getWidth();
                // Rescales the decoded bitmap to about 40000 pixels at its own aspect ratio,
                // because newHeight squared times ratio equals maxPixels. A 250x200 decode gives
                // ratio 1.25, newHeight about 178.9 and newWidth about 223.6, so 223x178.
                double ratio = (double) width / height;
                double newHeight = Math.sqrt(maxPixels / ratio);
                double newWidth = newHeight / height * width;

                bmp = Bitmap.createScaledBitmap(bmp, (int) newWidth, (int) newHeight, true);
            } else {
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bmp = BitmapFactory.decodeStream(mInputStream, null, opts);
            }

            mInputStream.close();
            return bmp;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
