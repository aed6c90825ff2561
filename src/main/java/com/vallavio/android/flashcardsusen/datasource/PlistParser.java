/*
 * Turns a plist asset into CardSetModel objects. The root must be an array of dictionaries; each
 * needs image and name, and may have a card array whose entries also need image and name, plus
 * optional Link, TitleAlert and Alert strings. Entries missing a required key are skipped without
 * notice. Any exception stops parsing but keeps the sets built so far, and the result is null
 * rather than an empty array when nothing was built.
 */
package com.vallavio.android.flashcardsusen.datasource;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.vallavio.android.flashcardsusen.FlashCardsApplication;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;

public class PlistParser {
	public CardSetModel[] parsePlist(Context ctx, String plistFileName){		
		ArrayList<CardSetModel> cardSetModels = new ArrayList<CardSetModel>();
		Log.i("Flash Cards USEN", "Data parsing has been started");
    	try {    		
    		// The asset is opened through the application singleton, not ctx; ctx is only handed
    		// on to each CardSetModel.
    		Context context = FlashCardsApplication.getInstance();
    		InputStream raw = context.getAssets().open(plistFileName);    		
            NSArray cardSetDictionaries = (NSArray) PropertyListParser.parse(raw);
            raw.close();
            for (int i = 0; i < cardSetDictionaries.count(); i++){
            	NSDictionary cardSetDictionary = (NSDictionary)cardSetDictionaries.objectAtIndex(i);
            	
            	if (cardSetDictionary.objectForKey("image") != null
            			&& cardSetDictionary.objectForKey("name") != null){
            		NSArray cardDictionaries = (NSArray) cardSetDictionary.objectForKey("card");
            		ArrayList<CardModel> cardModels = null;
            		if (cardDictionaries != null) {            		
            			cardModels = new ArrayList<CardModel>();
            			for (int j = 0; j < cardDictionaries.count(); j++){
            				NSDictionary cardDictionary = (NSDictionary)cardDictionaries.objectAtIndex(j);
            				
            				if (cardDictionary.objectForKey("image") != null
                					&& cardDictionary.objectForKey("name") != null){
            					
            					String cardImage = cardDictionary.objectForKey("image").toString();
            					String cardName = cardDictionary.objectForKey("name").toString();
                                // A card without its own sound key uses its image name as the
                                // sound name.
                                String cardSound = cardImage;

                                if (cardDictionary.objectForKey("sound") != null){
                                    cardSound = cardDictionary.objectForKey("sound").toString();
                                }

                                cardModels.add(new CardModel(cardImage, cardName, cardSound));
            				}
            			}
            		}
            		
            		String cardSetImage = cardSetDictionary.objectForKey("image").toString();
        			String cardSetName = cardSetDictionary.objectForKey("name").toString();
        			String titleAlert = null;
        			String alert = null;
        			String link = null;
        			// The three alert strings are kept only together: if any one is absent all
        			// stay null, and a null link makes CardSetModel load its icon from cardsets/.
        			if (cardSetDictionary.objectForKey("Link") != null
        					&& cardSetDictionary.objectForKey("TitleAlert") != null
        					&& cardSetDictionary.objectForKey("Alert") != null){
        				titleAlert = cardSetDictionary.objectForKey("TitleAlert").toString();
        				alert = cardSetDictionary.objectForKey("Alert").toString();
        				link = cardSetDictionary.objectForKey("Link").toString();
        			}
        			
        			// A set without a card key gets a null card array, unlike the empty array it
        			// gets when every card entry was skipped.
        			if (cardModels != null)
        				cardSetModels.add(new CardSetModel(ctx, cardSetImage, cardSetName, cardModels.toArray(new CardModel[0]), titleAlert, alert, link));
        			else
        				cardSetModels.add(new CardSetModel(ctx, cardSetImage, cardSetName, null, titleAlert, alert, link));
            	}            	
            }
		} catch (Exception e) {
			Log.e("Flash Cards USEN", "Error during parsing plist file");
		}
        
		Log.i("Flash Cards USEN", "Data parsing has been successfully finished");
        // The typed array is created from the runtime class of the first element, so the list must
        // be non-empty here; an empty list returns null.
        return (cardSetModels.size() > 0) ? cardSetModels.toArray((CardSetModel[]) Array.newInstance(cardSetModels.get(0).getClass(), cardSetModels.size())) : null;
	}
}
