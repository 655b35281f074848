/*
 * Stores MediaStore-style rows for audio, video and images in one SQLite table, telling volumes
 * and kinds apart by the volume and kind columns taken from each URI. A URI is split into volume,
 * kind and an optional id, and where() turns that split, plus the caller's selection, into one
 * WHERE clause with its arguments in placeholder order; query, update and delete all share it.
 * Insert stamps the volume, kind and a default date_added, and each write notifies observers of
 * the URI. The static helpers work through a ContentResolver, so they reach whichever provider
 * holds the authority: pathOf maps a URI to a file path, and addFile returns a file's existing row
 * or inserts one.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Device stand-in for the phone's MediaStore provider (authority "media"), on SQLite: the audio,
 * video and image rows of both volumes, content://media/{external|internal}/{audio|video|images}/media[/id].
 * Query with projection, selection, arguments and order; insert, update, delete (a deleted row's
 * file goes with it, as on a phone); getType gives a row's mime type; openFile opens the row's file.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Columns of the files table besides _id, volume and kind; a ContentValues key missing from
     * this list makes the SQLite insert fail.
     */
    private static final String[] COLUMNS = {"_data", "title", "title_key", "_display_name", "artist", "album",
            "album_id", "duration", "_size", "mime_type", "date_added", "date_modified", "is_music", "is_ringtone",
            "is_alarm", "is_notification", "width", "height", "orientation"};

    private SQLiteOpenHelper helper;

    /** Registers the stand-in for this test's application. */
    public static void register() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Columns get no declared type, so SQLite keeps each value with the type it was
                // given.
                StringBuilder sql = new StringBuilder("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, kind TEXT");
                for (String column : COLUMNS) {
                    sql.append(", ").append(column);
                }
                db.execSQL(sql.append(")").toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** volume, kind and the row id (or null) of content://media/volume/kind/media[/id]. */
    private static String[] parse(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3 || !s.get(2).equals("media")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return new String[]{s.get(0), s.get(1), s.size() > 3 ? s.get(3) : null};
    }

    /**
     * Arguments are appended in the same order as their placeholders: volume, kind, the optional
     * id, then the caller's arguments. For example, the audio table URI with "_data=?" and [p]
     * gives "volume=? AND kind=? AND (_data=?)" with [external, audio, p]. The parentheses stop an
     * OR in the selection from escaping the volume and kind filter.
     */
    private static String where(String[] target, String selection, String[] args, List<String> out) {
        out.add(target[0]);
        out.add(target[1]);
        String where = "volume=? AND kind=?";
        if (target[2] != null) {
            where += " AND _id=?";
            out.add(target[2]);
        }
        if (selection != null && !selection.isEmpty()) {
            where += " AND (" + selection + ")";
            // Caller arguments are added only when a selection is given; without one they are
            // dropped.
            if (args != null) {
                out.addAll(Arrays.asList(args));
            }
        }
        return where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(parse(uri), selection, selectionArgs, args);
        Cursor c = helper.getReadableDatabase().query("files", projection, where, args.toArray(new String[0]),
                null, null, sortOrder);
        // Lets a cursor's observers hear the notifyChange calls made by insert, update and delete.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String[] target = parse(uri);
        // A table URI gives a directory type such as "vnd.android.cursor.dir/audio"; an item URI
        // reads that row's mime_type, or null when no row matches.
        if (target[2] == null) {
            return "vnd.android.cursor.dir/" + target[1];
        }
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] target = parse(uri);
        // Works on a copy, so the caller's values are not modified.
        ContentValues row = new ContentValues(values);
        row.put("volume", target[0]);
        row.put("kind", target[1]);
        if (!row.containsKey("date_added")) {
            // Stored in seconds, as MediaStore's date columns are.
            row.put("date_added", System.currentTimeMillis() / 1000);
        }
        long id = helper.getWritableDatabase().insert("files", null, row);
        // SQLiteDatabase.insert returns -1 on failure, for example for an unknown column, and that
        // failure is reported as a null URI.
        if (id < 0) {
            return null;
        }
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(parse(uri), selection, selectionArgs, args);
        int n = helper.getWritableDatabase().update("files", values, where, args.toArray(new String[0]));
        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(parse(uri), selection, selectionArgs, args);
        // The _data paths are read first, using the same URI and selection, because they can no
        // longer be looked up once the rows are deleted.
        try (Cursor c = query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
            }
        }
        int n = helper.getWritableDatabase().delete("files", where, args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Album art URIs have "albumart" where parse expects "media" and would throw
        // IllegalArgumentException, so this check turns them into the FileNotFoundException
        // callers of openFile expect.
        if (uri.getPathSegments().contains("albumart")) {
            throw new FileNotFoundException("no album art: " + uri);
        }
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** The file path behind a content uri (its _data), a file uri or a plain path. */
    public static String pathOf(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            // Goes through the resolver, so a content URI of any registered provider works;
            // returns null when the query finds no row.
            try (Cursor c = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                return c != null && c.moveToFirst() ? c.getString(0) : null;
            }
        }
        return uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    /**
     * The row of a file on the external volume, as the phone's scanner writes it (or finds it): an
     * *.mp4 is a video, anything else audio; its length comes from the WAV header or the MP3 frames when there are any.
     */
    public static Uri addFile(Context context, File file) {
        String name = file.getName();
        boolean video = name.toLowerCase().endsWith(".mp4");
        Uri table = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Looking the file up by absolute path makes repeated scans return the existing row
        // instead of adding a duplicate, but only within the same audio or video table.
        try (Cursor c = context.getContentResolver().query(table, new String[]{"_id"}, "_data=?",
                new String[]{file.getAbsolutePath()}, null)) {
            if (c != null && c.moveToFirst()) {
                return ContentUris.withAppendedId(table, c.getLong(0));
            }
        }
        String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        // A name with no dot gives -1 + 1 = 0, so the whole lowercased name becomes the extension;
        // "README" gets mime type "audio/readme".
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("title", title);
        v.put("title_key", title.toLowerCase());
        v.put("_display_name", name);
        v.put("artist", "<unknown>");
        v.put("album", file.getParentFile() == null ? "" : file.getParentFile().getName());
        // The remainder lies strictly between -100000 and 100000, so Math.abs cannot overflow and
        // ids fall in 0..99999; files in folders with the same name share an album_id.
        v.put("album_id", Math.abs(v.getAsString("album").hashCode() % 100000));
        v.put("_size", file.length());
        v.put("mime_type", video ? "video/mp4" : ext.equals("mp3") ? "audio/mpeg" : ext.equals("wav") ? "audio/x-wav" : "audio/" + ext);
        v.put("is_music", video ? 0 : 1);
        v.put("date_modified", file.lastModified() / 1000);
        try {
            v.put("duration", WavFile.durationMs(file.getPath()));
            if (video) {
                v.put("width", WavFile.VIDEO_WIDTH);
                v.put("height", WavFile.VIDEO_HEIGHT);
                v.put("orientation", WavFile.VIDEO_ROTATION);
            }
        } catch (IOException e) {
            // When reading the length fails, the duration is 0 and a video's width, height and
            // orientation are left unset.
            v.put("duration", 0);
        }
        return context.getContentResolver().insert(table, v);
    }
}
