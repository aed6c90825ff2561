/*
 * Immutable holder for one card's three strings: an image file name, a display name and a sound
 * name, which the parser sets to the image name when the plist gives no sound.
 */
package com.vallavio.android.flashcardsusen.datasource;

public class CardModel {

    private String mImage;
    private String mName;
    private String mSound;

    public CardModel(String image, String name, String sound) {
        mImage = image;
        mName = name;
        mSound = sound;

    }

    public String getImage() {
        return mImage;
    }

    public String getName() {
        return mName;
    }

    public String getSound() {
        return mSound;
    }
}
