/*
 * Base screen for picking one video. Its list shows two action rows, the system content picker and
 * the camera, followed by the device's MediaStore videos, newest first. Results go to abstract
 * callbacks that subclasses implement. Query and camera failures go to onSelectError, and a failed
 * picker launch goes to onSelectPictureException. Row-to-uri mapping depends on videoUris being
 * filled in the same order as the names that follow the two action rows.
 */
package org.ixvoro.sys.sysvideoselector;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's videos under two rows that open the system picker and the camera. A video
 * row answers with onVideoSelected, the picker with onVideoPicked, the camera with
 * onVideoCaptured.
 */
public abstract class SingleVideoSelectorActivity extends FragmentActivity {
    private static final int REQUEST_PICK = 1;
    protected static final int REQUEST_CAPTURE = 2;
    /**
     * Number of action rows before the first video, so list position p maps to videoUris index p -
     * 2.
     */
    private static final int HEADER_ROWS = 2;
    /**
     * Filled once in onCreate in display order; index i matches list row i + 2.
     */
    private final List<Uri> videoUris = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_video_selector);
        List<String> names = new ArrayList<>();
        names.add("Pick from files");
        names.add("Record video");
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME},
                    null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
            if (cursor == null) {
                // A null cursor still leaves the two action rows, so the picker and camera stay
                // usable.
                onSelectError("Videos could not be read");
            } else {
                while (cursor.moveToNext()) {
                    // Column 0 is _ID from the projection; appending it to the external content
                    // uri gives the row's own uri, ending in /42 for id 42.
                    videoUris.add(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
                    names.add(cursor.getString(1));
                }
            }
        } catch (Exception e) {
            // Rows read before the exception stay in the list, and the cursor is still closed in
            // finally.
            onSelectError(e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ListView listView = (ListView) findViewById(R.id.video_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    pickVideo();
                } else if (position == 1) {
                    startVideoCapture();
                } else {
                    // Position 3 gives videoUris.get(1), the second-newest video.
                    onVideoSelected(videoUris.get(position - HEADER_ROWS));
                }
            }
        });
    }

    private void pickVideo() {
        try {
            // Any app serving video content can answer; a launch exception, such as no app
            // handling the intent, is passed to onSelectPictureException.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            startActivityForResult(intent, REQUEST_PICK);
        } catch (Exception e) {
            onSelectPictureException(e.toString());
        }
    }

    /** Records with the camera app; the answer comes back under request 2. */
    public void startVideoCapture() {
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_CAPTURE);
        } catch (Exception e) {
            onSelectError(e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results reach no callback.
        if (resultCode != RESULT_OK) {
            return;
        }
        // A picker result without an intent is dropped; a null data uri inside one is passed on as
        // null.
        if (requestCode == REQUEST_PICK && data != null) {
            onVideoPicked(data.getData());
        } else if (requestCode == REQUEST_CAPTURE) {
            // A camera given EXTRA_OUTPUT answers without data or with that FileProvider uri, which
            // has no path: the video is then in the capture file a startVideoCapture override names.
            File capture = new File(Environment.getExternalStorageDirectory(), ".tmpb/video_tmp.mp4");
            // Prefers the capture file when it exists, else the returned data uri, else passes
            // null.
            onVideoCaptured(capture.exists() ? Uri.fromFile(capture) : data != null ? data.getData() : null);
        }
    }

    /**
     * Called with the content uri of a tapped video row.
     */
    public abstract void onVideoSelected(Uri uri);

    /**
     * Called with the uri the content picker returned, which can be null.
     */
    public abstract void onVideoPicked(Uri uri);

    public abstract void onVideoCaptured(Uri uri);

    public abstract void onSelectError(String message);

    public abstract void onSelectPictureException(String message);
}
