/*
 * Saves and reads named strings as UTF-8 files in the app's cache directory, one file per name, so
 * data such as the last pages response outlives the process.
 */
package se.zenratix.app.utils;

import android.content.Context;

import java.io.File;

import se.zenratix.app.Utils;

public class DiskCache {

    private static File getCacheFile(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    public static void putCache(Context context, String name, String contents) {
        File f = getCacheFile(context, name);
        Utils.writeUtf8File(f, contents);
    }

    public static String getCache(Context context, String name) {
        File f = getCacheFile(context, name);
        return Utils.readUtf8File(f);
    }
}
