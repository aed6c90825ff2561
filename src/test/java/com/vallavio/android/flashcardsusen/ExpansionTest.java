/*
 * Tests the expansion archive. With no file on disk, the launcher hands over to a downloader
 * activity and its service. An alarm restarts that service only while the file is missing. Once
 * the file is delivered, set icons, card pictures and sounds are read from inside the archive.
 */
package com.vallavio.android.flashcardsusen;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.vallavio.android.flashcardsusen.datasource.CardSetModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {

    /**
     * Storage is granted and billing is provided, but Host.prepare is not called, so the expansion
     * file is absent and the main menu moves on to the downloader.
     */
    private static XDownloaderActivity startWithoutExpansionFile() throws Exception {
        Host.grantStorage();
        Host.provideBilling();
        MainMenuActivity launched = Host.launch(MainMenuActivity.class, null);
        return Host.next(launched);
    }

    @Test
    public void missingFileStartsTheDownloaderWhichIsRefusedALicence() throws Exception {
        XDownloaderActivity downloader = startWithoutExpansionFile();
        TextView status = (TextView) downloader.findViewById(R.id.xd_status);
        assertEquals(downloader.getString(R.string.xd_checking), status.getText().toString());

        // The test builds XDownloaderService from the intent the downloader sent and runs one
        // start command; the status text then moves from checking to the unlicensed failure, and
        // no activity is started.
        Intent service = shadowOf(Host.app()).getNextStartedService();
        assertEquals(XDownloaderService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(XDownloaderService.class, service).create().startCommand(0, 1);
        Host.settle();

        assertEquals(downloader.getString(R.string.xd_failed_unlicensed), status.getText().toString());
        assertNull(shadowOf(downloader).getNextStartedActivity());
    }

    @Test
    public void alarmRestartsTheDownloadOnlyWhileTheFileIsMissing() throws Exception {
        // Host.prepare is not called, so the file is missing and the alarm starts the service;
        // after the file is delivered, the alarm starts nothing.
        new XAlarmReceiver().onReceive(Host.app(), new Intent());
        assertEquals(XDownloaderService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        Host.deliverExpansionFile();
        new XAlarmReceiver().onReceive(Host.app(), new Intent());
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void iconsCardsAndSoundsComeOutOfTheExpansionFile() throws Exception {
        Host.prepare();
        FlashCardsApplication app = FlashCardsApplication.getInstance();
        CardSetModel animals = app.getCardSets().get(0);
        Bitmap icon = animals.getImageDrawable();
        // Icons decode from the archive, and the Animals icon is 120 px wide.
        assertEquals(120, icon.getWidth());

        ZipResourceFile zip = app.getExpansionFile();
        String folder = app.getXapkName();
        // Every archive path is prefixed with this folder name.
        assertEquals("main.28.com.vallavio.android.flashcardsusen/", folder);
        try (InputStream card = zip.getInputStream(folder + "cards/cat.jpg")) {
            // FF D8 are the first two bytes of any JPEG, its start-of-image marker.
            assertEquals(0xFF, card.read());
            assertEquals(0xD8, card.read());
        }
        // A sound's descriptor gives an offset into the archive file. Reading its length in raw
        // bytes at that offset must give the stored text, which holds only if the entry is stored
        // uncompressed.
        AssetFileDescriptor sound = zip.getAssetFileDescriptor(folder + "voices/cat.mp3");
        byte[] expected = "placeholder sound cat".getBytes();
        assertEquals(expected.length, sound.getLength());
        byte[] actual = new byte[expected.length];
        try (RandomAccessFile raf = new RandomAccessFile(Host.expansionFileLocation(), "r")) {
            raf.seek(sound.getStartOffset());
            raf.readFully(actual);
        }
        assertEquals(new String(expected), new String(actual));

        // A missing additional sound gives a null descriptor, a missing picture throws
        // FileNotFoundException, and an unknown icon gives a null bitmap.
        assertNotNull(zip.getAssetFileDescriptor(folder + "addsounds/cat_s.mp3"));
        assertNull(zip.getAssetFileDescriptor(folder + "addsounds/ti_ger_s.mp3"));
        try {
            zip.getInputStream(folder + "cards/none.jpg");
            fail();
        } catch (FileNotFoundException expectedMissing) {
        }
        assertNull(new CardSetModel(app, "none.png", "None", null, null, null, null).getImageDrawable());
    }
}
