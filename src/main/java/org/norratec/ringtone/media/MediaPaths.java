/*
 * Maps between audio content URIs and file paths through the media provider's DATA column. Both
 * lookups take the first matching row and close their cursor before returning.
 */
package org.norratec.ringtone.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;

import java.io.File;

public class MediaPaths {

	/**
	 * Returns null when the query yields no cursor or no rows. If the provider has no DATA column,
	 * getColumnIndexOrThrow throws, and that exception propagates after the cursor is closed.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		String path = null;
		final String[] projection = new String[] { MediaStore.MediaColumns.DATA };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				final int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				path = cursor.getString(column_index);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return path;
	}
	
	public static Uri getUriFromPath(Context context, String data) {
		Uri uri = null;
		Cursor cur = null;
		try {
			String[] EXTERNAL_SDCARD_COLUMNS = new String[] { BaseColumns._ID };
			// The path is bound as a LIKE pattern, so % or _ in it act as wildcards. Any exception
			// returns null.
			String EXTERNAL_SDCARD_SELECTION = "(" + AudioColumns.DATA + " LIKE ?)";
			String[] selectionArgs = new String[] { data };
			cur = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					EXTERNAL_SDCARD_COLUMNS, EXTERNAL_SDCARD_SELECTION,
					selectionArgs, null);
			if (cur != null && cur.moveToFirst()) {
				// Example: a row with id 42 gives the external media URI followed by "/42".
				uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() 
						+ File.separator + cur.getLong(0));
			}
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (cur != null)
					cur.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return uri;
    }

}
