/*
 * Loads album-art bitmaps from the media provider's albumart URIs, by album id or by song id. Each
 * load first reads only the image size, then picks an integer sample size with computeSampleSize
 * and decodes at that size. Any failure gives null, so callers fall back to decodeDefaultArt.
 */
package org.norratec.ringtone.media;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.norratec.ringtone.R;

/**
 * VOLUMES and artUris are indexed by volumeIndex: 0 is external and 1 is internal.
 */
public class AlbumArt {
	/**
	 * Static fields initialise in order, so VOLUMES must stay above the URIs built from it.
	 */
	public static final String[] VOLUMES = { "external", "internal" };
	public static final Uri externalArtUri = buildVolumeArtUri(VOLUMES[0]);
	public static final Uri internalArtUri = buildVolumeArtUri(VOLUMES[1]);
	public static final Uri[] artUris = { externalArtUri, internalArtUri };

	/**
	 * The small path decodes with resource density scaling. The other path reads the raw resource
	 * stream, which decodes at the file's own pixel size.
	 */
	public static Bitmap decodeDefaultArt(Context context, boolean small) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		return small ? BitmapFactory.decodeResource(context.getResources(), R.drawable.ss_music_control_icon, opts)
		: BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.ss_music_control_icon), null, opts);
	}

	/**
	 * Load album art from MediaStore.
	 */
	public static Bitmap loadAlbumArt(Context context, long songId, long albumId, boolean small, int volumeIndex) {
		// A negative id means unknown, and at least one id must be given. A negative albumId
		// selects the per-song URI; otherwise the volume's album art table is used. volumeIndex
		// must be 0 or 1.
		if (songId < 0 && albumId < 0) {
			throw new IllegalArgumentException("Music specify a song or an album id. ");
		}
		ParcelFileDescriptor pfd = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			Uri artUri = null;
			if (albumId < 0) {
				artUri = buildAlbumUri(songId, volumeIndex);
			} else {
				artUri = ContentUris.withAppendedId(artUris[volumeIndex], albumId);
			}
			// A missing art file throws here and is caught below, which gives null.
			pfd = context.getContentResolver().openFileDescriptor(artUri, "r");
			FileDescriptor fd = null;
			if (pfd != null) {
				fd = pfd.getFileDescriptor();
			}
			opts.inSampleSize = 1;
			// just decode bounds, fill the opts.outHeight opts.outWidth
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fd, null, opts);

			if (small) {
				// The target is 100 px for small art and 800 px otherwise.
				opts.inSampleSize = computeSampleSize(opts, 100);
			} else {
				opts.inSampleSize = computeSampleSize(opts, 800);
			}
			opts.inJustDecodeBounds = false;
			return BitmapFactory.decodeFileDescriptor(fd, null, opts);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The descriptor is closed only after the bitmap is fully decoded.
			if (pfd != null) {
				try {
					pfd.close();
				} catch (IOException ignored) {
				}
			}
		}
		return null;
	}

	private static Uri buildAlbumUri(long songId, int volumeIndex) {
		return Uri.parse("content://media/" + VOLUMES[volumeIndex] + "/audio/media/" + songId + "/albumart");
	}

	/**
	 * Example: 500x300 with target 100 gives candidates 5 and 3, so 5. Since 300 / 5 = 60 falls
	 * below 100, 4 is returned. Images smaller than the target on both sides give 1.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int target) {
		int w = options.outWidth;
		int h = options.outHeight;
		int candidateW = w / target;
		int candidateH = h / target;
		int candidate = Math.max(candidateW, candidateH);

		if (candidate == 0) {
			return 1;
		}
		if (candidate > 1) {
			if (((w > target) && (w / candidate) < target) || ((h > target) && (h / candidate) < target)) {
				candidate -= 1;
			}
		}
		return candidate;
	}

	public static Uri buildVolumeArtUri(String volume) {
		return Uri.parse("content://media/" + volume + "/audio/albumart");
	}

}
