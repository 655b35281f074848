/*
 * Lists audio from the MediaStore external audio table, sorted by title key, as MusicItem objects.
 * Each list keeps only rows whose path contains a given marker folder name. getInstance must run
 * first, because it sets the static resolver that both query methods use, including the static
 * getEditorAudios. Sizes are turned into MB with two decimals and durations into whole seconds.
 */
package org.ixvoro.slideshow.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ixvoro.mediautils.audio.MusicItem;

public class MediaScanner {

    /**
     * Double-checked locking works here because the field is volatile. Only the first caller's
     * context is kept, and later arguments are ignored.
     */
    private static volatile MediaScanner instance;
    private static ContentResolver resolver;
    private static Context context;
    private static Object lock = new Object();

    public static MediaScanner getInstance(Context ctx) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    context = ctx;
                    resolver = ctx.getContentResolver();
                    instance = new MediaScanner();
                }
            }
        }
        return instance;
    }

    /**
     * If getInstance has not run, resolver is null. The resulting exception is caught, and the
     * method returns an empty list.
     */
    public static List<MusicItem> getEditorAudios() {
        ArrayList<MusicItem> songs = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, Media.TITLE_KEY);
            // A null cursor from the query throws here; the exception is caught, and the result is
            // an empty list.
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
                fileExists(filePath);
                // Keeps only rows whose path contains "MP3EditorAudio". A null path throws inside
                // countMatches and ends the scan through the catch below.
                if (countMatches(filePath, "MP3EditorAudio") <= 0) continue;
                String title = cursor.getString(cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME));
                String album = cursor.getString(cursor.getColumnIndexOrThrow(Media.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(Media.ARTIST));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(Media.SIZE)); //in byte
                int dur = cursor.getInt(cursor.getColumnIndexOrThrow(Media.DURATION)); //in millisecond
                // Integer division truncates, so 2999 ms becomes 2 seconds.
                dur /= 1000; //in second
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(Media._ID));
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(Media.MIME_TYPE));

                double fileSizeMB = 0;
                DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
                // Bytes to MB rounded to two decimals, e.g. 3145728 bytes gives 3.00, with a point in
                // every locale.
                fileSizeMB = Double.valueOf(df.format((double) size / 1048576));

                MusicItem item = new MusicItem(title, filePath, album, artist, fileSizeMB, dur, mimeType);
                songs.add(item);

            }
        } catch (Exception e) {
            // An exception part way through keeps the items already added, and the partial list is
            // returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return songs;
    }


    /**
     * Same scan as getEditorAudios, except that it keeps paths containing "MP3VideoToAudio".
     */
    public List<MusicItem> getVideoAudios() {
        ArrayList<MusicItem> songs = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, Media.TITLE_KEY);
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
                fileExists(filePath);
                if (countMatches(filePath, "MP3VideoToAudio") <= 0) continue;
                String title = cursor.getString(cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME));
                String album = cursor.getString(cursor.getColumnIndexOrThrow(Media.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(Media.ARTIST));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(Media.SIZE)); //in byte
                int dur = cursor.getInt(cursor.getColumnIndexOrThrow(Media.DURATION)); //in millisecond
                dur /= 1000; //in second
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(Media._ID));
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(Media.MIME_TYPE));

                double fileSizeMB = 0;
                DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
                fileSizeMB = Double.valueOf(df.format((double) size / 1048576));

                MusicItem item = new MusicItem(title, filePath, album, artist, fileSizeMB, dur, mimeType);
                songs.add(item);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return songs;
    }


    static int matchCount = 0;

    /**
     * Returns 0 when sub is not in text. Otherwise it recurses on the rest of the text and returns
     * the static matchCount, which keeps growing across calls. The callers here only test whether
     * the result is positive.
     */
    public static int countMatches(String text, String sub) {
        int result = 0;
        int idx = text.indexOf(sub);
        if (idx != -1) {
            result++;
            if (text.indexOf(sub) != -1) {
                int i = text.indexOf(sub) + sub.length();
                matchCount++;
                countMatches(text.substring(i), sub);
                result = matchCount;
            }
        }
        return result;
    }

    /**
     * The result is true only if the path exists on disk right now.
     */
    public static boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

}
