package com.vallavio.android.flashcardsusen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.vallavio.android.flashcardsusen.cardsets.CardSetView;
import com.vallavio.android.flashcardsusen.datasource.CardModel;
import com.vallavio.android.flashcardsusen.datasource.CardSetModel;
import com.vallavio.android.flashcardsusen.datasource.PlistParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric, what the device, the OS and the Play Store do for
 * the app: grant the storage permission, provide the billing service, deliver the expansion file,
 * give MediaPlayer its media info, and start the activities the app asks for.
 */
public final class Host {
    static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    /** Cards whose additional sound the expansion file holds; the others have none. */
    static final String[] CARDS_WITH_ADDITIONAL_SOUND = {"cat", "dog"};

    private static File sSharedExpansionFile;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Everything the host does before the app starts. */
    public static Billing prepare() throws IOException {
        grantStorage();
        Billing billing = provideBilling();
        deliverExpansionFile();
        giveMediaInfo();
        return billing;
    }

    /** The sounds handed to MediaPlayer so far, by their path in the expansion file's folder. */
    public static final List<String> played = new ArrayList<String>();
    private static final Map<Long, String> sEntryAtOffset = new HashMap<Long, String>();

    /**
     * Every sound lasts a second. The sounds that the app hands to MediaPlayer as descriptors into
     * the expansion file are noted in played.
     */
    public static void giveMediaInfo() {
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String entry = sEntryAtOffset.get(offset);
            played.add(entry);
            return "expansion:" + entry;
        });
    }

    /** Lets the given time pass on the main thread. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Registers the billing stand-in as the service the Play Store provides. */
    public static Billing provideBilling() {
        Billing billing = new Billing();
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app()).setComponentNameAndServiceForBindService(name, billing);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(BILLING_BIND).setPackage("com.android.vending"), info);
        return billing;
    }

    /** The billing stand-in, seen by the tests: it notes which items were asked for. */
    public static class Billing extends BillingServiceStandIn {
        public final List<String> buyRequests = new ArrayList<String>();
        public int ownedQueries;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            buyRequests.add(sku);
            return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            ownedQueries++;
            return super.getPurchases(apiVersion, packageName, type, token);
        }
    }

    static File expansionFileLocation() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + app().getPackageName() + "/main.28." + app().getPackageName() + ".obb");
    }

    /** Puts the expansion file where Play delivers it. */
    public static void deliverExpansionFile() throws IOException {
        File target = expansionFileLocation();
        target.getParentFile().mkdirs();
        Files.deleteIfExists(target.toPath());
        Files.createSymbolicLink(target.toPath(), sharedExpansionFile().toPath());
    }

    /**
     * The expansion file, built once per run from the app's own plists: a placeholder picture for
     * every set icon and card, a placeholder sound for every voice, the game's two sounds and the
     * additional sounds of CARDS_WITH_ADDITIONAL_SOUND, all stored uncompressed under the folder
     * the app reads, and padded to the size getXAPKS() names.
     */
    static synchronized File sharedExpansionFile() throws IOException {
        if (sSharedExpansionFile != null) {
            return sSharedExpansionFile;
        }
        String folder = "main.28." + app().getPackageName() + "/";
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        String[] plists = {"flashcards.plist", "flashcards_second_set.plist", "flashcards_adBase.plist",
                "find_card_flashcards.plist", "game_flashcards_second_set.plist"};
        int colour = 0;
        for (String plist : plists) {
            for (CardSetModel set : new PlistParser().parsePlist(app(), plist)) {
                boolean linked = set.getmLink() != null;
                entries.put(folder + (linked ? "icons/" : "cardsets/") + set.getImage(), picture(120, 140, colour++, "png"));
                for (CardModel card : set.getCards()) {
                    entries.put(folder + "cards/" + card.getImage() + ".jpg", picture(400, 300, colour++, "jpg"));
                    entries.put(folder + (linked ? "adbase/" : "voices/") + card.getSound() + ".mp3", sound(card.getSound()));
                    entries.put(folder + "voices/" + card.getImage() + ".mp3", sound(card.getImage()));
                }
            }
        }
        entries.put(folder + "voices/game_correct.mp3", sound("game_correct"));
        entries.put(folder + "voices/game_wrong.mp3", sound("game_wrong"));
        for (String card : CARDS_WITH_ADDITIONAL_SOUND) {
            entries.put(folder + "addsounds/" + card + "_s.mp3", sound(card + "_s"));
        }
        File file = File.createTempFile("expansion", ".obb");
        file.deleteOnExit();
        long size = FlashCardsApplication.getInstance().getXAPKS().mFileSize;
        writeZip(file, entries, 0);
        writeZip(file, entries, size - file.length());
        ZipResourceFile zip = new ZipResourceFile(file.getPath());
        for (String name : entries.keySet()) {
            sEntryAtOffset.put(zip.getAssetFileDescriptor(name).getStartOffset(), name.substring(folder.length()));
        }
        sSharedExpansionFile = file;
        return file;
    }

    private static void writeZip(File file, Map<String, byte[]> entries, long padding) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                CRC32 crc = new CRC32();
                crc.update(e.getValue());
                zip.putNextEntry(storedEntry(e.getKey(), e.getValue().length, crc.getValue()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
            byte[] zeros = new byte[1 << 16];
            CRC32 crc = new CRC32();
            for (long left = padding; left > 0; left -= zeros.length) {
                crc.update(zeros, 0, (int) Math.min(left, zeros.length));
            }
            zip.putNextEntry(storedEntry("padding", padding, crc.getValue()));
            for (long left = padding; left > 0; left -= zeros.length) {
                zip.write(zeros, 0, (int) Math.min(left, zeros.length));
            }
            zip.closeEntry();
        }
    }

    private static ZipEntry storedEntry(String name, long size, long crc) {
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(size);
        entry.setCompressedSize(size);
        entry.setCrc(crc);
        entry.setTime(0);
        return entry;
    }

    private static byte[] picture(int width, int height, int colour, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor((colour * 0.13f) % 1f, 0.5f, 0.9f));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static byte[] sound(String name) {
        return ("placeholder sound " + name).getBytes();
    }

    /** Lets background work of the app finish and runs what it posted to the main thread. */
    public static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("iab-")) {
                thread.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final Map<Activity, ActivityController<?>> sShown = new WeakHashMap<Activity, ActivityController<?>>();

    /**
     * Starts, as the OS does, the activity that the given one asked for last; when the given one
     * has finished, it is paused before and stopped and destroyed after.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        ActivityController<?> leaving = from.isFinishing() ? sShown.remove(from) : null;
        if (leaving != null) {
            leaving.pause();
        }
        T started = launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        if (leaving != null) {
            leaving.stop().destroy();
            settle();
        }
        return started;
    }

    /**
     * Creates the activity and, as Android does, brings it to the screen only when it did not
     * finish in onCreate; one that did is destroyed at once.
     */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
            sShown.put(controller.get(), controller);
        }
        settle();
        return controller.get();
    }

    /**
     * The user turns the device to the given qualifiers; the OS hands the change to the activity
     * or recreates it, as its manifest entry says. Returns the activity on the screen after it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T turn(T activity, String qualifiers) throws InterruptedException {
        RuntimeEnvironment.setQualifiers(qualifiers);
        ActivityController<T> controller = (ActivityController<T>) sShown.remove(activity);
        controller.configurationChange();
        if (controller.get() != activity) {
            controller.visible();
        }
        sShown.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** The user leaves the app with the device's home button. */
    public static void pressHome(Activity activity) throws InterruptedException {
        sShown.get(activity).pause().stop();
        settle();
    }

    /**
     * The OS kills the app's process while the activity is in the background and later rebuilds
     * the activity from its saved state.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T restoreAfterProcessDeath(T activity) throws InterruptedException {
        ActivityController<T> controller = (ActivityController<T>) sShown.remove(activity);
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();
        ActivityController<T> restored = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(saved);
        sShown.put(restored.get(), restored);
        settle();
        return restored.get();
    }

    /** How many files the test process holds open. */
    public static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    /** Every view of the given type under root, depth first. */
    public static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> found = new ArrayList<V>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The tile of the named set on the activity's screen. */
    public static CardSetView tile(Activity activity, String setName) {
        for (CardSetView tile : views(activity.getWindow().getDecorView(), CardSetView.class)) {
            if (tile.getModel() != null && tile.getModel().getName().equals(setName)) {
                return tile;
            }
        }
        throw new AssertionError("No tile for " + setName);
    }

    /** The user taps a set tile. */
    public static void tap(CardSetView tile) throws InterruptedException {
        GridView grid = (GridView) tile.getParent();
        grid.performItemClick(tile, grid.getPositionForView(tile), 0);
        settle();
    }

    /** The user taps a view. */
    public static void click(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The message of the latest alert on screen. */
    public static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The user presses a button of the latest alert. */
    public static void pressAlertButton(int which) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    /** The user starts the app from its launcher; returns the main menu it ends on. */
    public static MainMenuActivity startApp() throws Exception {
        MainMenuActivity launched = launch(MainMenuActivity.class, null);
        XDownloaderActivity downloader = next(launched);
        return next(downloader);
    }
}
