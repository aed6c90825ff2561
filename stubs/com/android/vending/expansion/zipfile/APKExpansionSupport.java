/*
 * Stand-in for the Play expansion zip library's APKExpansionSupport (not served by a registry):
 * opens the app's main expansion file, and its patch file when present, from
 * <external storage>/Android/obb/<package>/.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Returns null when neither file is there. Entries of the patch file stand over those of the
     * main file.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String packageName = ctx.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        ZipResourceFile result = null;
        String[] prefixes = {"main.", "patch."};
        int[] versions = {mainVersion, patchVersion};
        for (int i = 0; i < 2; i++) {
            File file = new File(obbDir, prefixes[i] + versions[i] + "." + packageName + ".obb");
            if (versions[i] > 0 && file.isFile()) {
                if (result == null) {
                    result = new ZipResourceFile(file.getPath());
                } else {
                    result.addPatchFile(file.getPath());
                }
            }
        }
        return result;
    }
}
