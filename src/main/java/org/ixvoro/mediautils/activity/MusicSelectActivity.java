/*
 * Passes an audio choice from the inherited selector on to AudioEditorActivity. onCreate reads the
 * int extra "ProcMode" (default 0). When it is 85 or 86, onTitleSelected and onPathSelected do
 * nothing. In any other mode a title is stored first, and a later path starts the editor with both
 * values and closes this screen. openFilePicker asks the system for an audio file.
 * handleFileResult turns the returned Uri into a filesystem path before calling onPathSelected, so
 * a path reached this way carries whatever title was last selected.
 */
package org.ixvoro.mediautils.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import org.ixvoro.mediautils.useless.IActivity;
import org.ixvoro.videoeditor.util.ToastCompat;
import org.norratec.ringtone.MusicSelectorActivity;

public class MusicSelectActivity extends MusicSelectorActivity implements IActivity {
    /**
     * Set once from the launching intent. The values 85 and 86 switch off both selection
     * callbacks.
     */
    int procMode = 0;
    /**
     * Stays null until onTitleSelected runs in an active mode, and is then sent as "fileName" with
     * every later path.
     */
    private String currentTitle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = getIntent();
        if (null != it) {
            procMode = it.getIntExtra("ProcMode", 0);
        }
    }

    /**
     * In an active mode, starts the editor with the path and the last title. Calling finish
     * removes this screen from the back stack, so leaving the editor does not return here.
     */
    @Override
    protected void onPathSelected(String path) {
        try {
            if (procMode != 85 && procMode != 86) {
                Log.e("===路径33--", path + "==");
                Intent intent = new Intent(MusicSelectActivity.this, AudioEditorActivity.class);
                // A null path stays a missing extra, which the editor refuses.
                intent.putExtra("AudioPath", path);
                intent.putExtra("fileName", currentTitle);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Only records the title; nothing is opened until a path arrives.
     */
    @Override
    protected void onTitleSelected(String title) {
        try {
            if (procMode != 85 && procMode != 86) {
                currentTitle = title;
                Log.e("===路径000--", currentTitle + "==");
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The first code tags the audio picker request. The second tags a result whose data carries a
     * "SavePath" string extra.
     */
    private static final int ACTION_REQUEST_FILTER_PHOTO = 0x001;
    private static final int ACTION_REQUEST_CAMERA_IMAGE = 0x002;

    /**
     * CATEGORY_OPENABLE limits the choice to items that can be opened as a stream. Failures to
     * launch are only printed, so the screen stays as it is.
     */
    @Override
    protected void openFilePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, ACTION_REQUEST_FILTER_PHOTO);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Results other than RESULT_OK are ignored, so a cancelled picker changes nothing. Exceptions
     * in either case are swallowed.
     */
    @Override
    protected void handleFileResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ACTION_REQUEST_FILTER_PHOTO:
                    try {
                        Uri uri = data.getData();
                        if (uri == null) {
                            if (data != null && data.getExtras() != null) {
                            }
                        }
                        // runOnUiThread posts the toast to the main thread. No path is passed on
                        // in this case.
                        if (uri == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastCompat.show(MusicSelectActivity.this, "Select audio is inValid!!! please reselect!", Toast.LENGTH_LONG);
                                }
                            });

                        } else {
                            // This raw path is kept for schemes other than "content" and "file".
                            String path = uri.getPath();
                            // A content Uri is resolved to a file path in one of three ways: from
                            // a document id, from an _ID lookup in external audio media, or from
                            // the DATA column of the Uri itself.
                            if ("content".equalsIgnoreCase(uri.getScheme())) {
                                String[] proj = {MediaStore.Audio.Media.DATA};
                                Cursor cursor = null;
                                try {
                                    // DocumentsContract needs API 19 (KitKat). Older devices use
                                    // getPathFromUri, which yields null instead of throwing.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        if (DocumentsContract.isDocumentUri(MusicSelectActivity.this, uri)) {
                                            String docId = DocumentsContract.getDocumentId(uri);
                                            // Document ids look like "type:id". The storage
                                            // provider's "primary:Music/a.mp3" is a path on that
                                            // volume and the downloads provider's "raw:/path" a
                                            // path; otherwise, e.g. "audio:42", id "42" is looked
                                            // up as an _ID in external audio media.
                                            String[] split = docId.split(":", 2);
                                            // An id with no ':' gives a one-element array, so this
                                            // throws. The catch below then shows "Not support
                                            // selected file."
                                            String id = split[1];
                                            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                                                // For example, "primary:Music/a.mp3" becomes the
                                                // external storage directory plus "/Music/a.mp3". A
                                                // volume id such as "1234-ABCD:x.mp3" becomes
                                                // "/storage/1234-ABCD/x.mp3".
                                                path = ("primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + split[0]) + "/" + id;
                                            } else if ("raw".equals(split[0])) {
                                                path = id;
                                            } else {
                                                // If the query returns null, the next line throws.
                                                // That ends in the same toast-and-return path.
                                                cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                        proj, MediaStore.Audio.Media._ID + "=?", new String[]{id}, null);
                                                int columnIndex = cursor.getColumnIndex(proj[0]);

                                                // With no matching row getString throws, as below.
                                                cursor.moveToFirst();
                                                path = cursor.getString(columnIndex);
                                            }
                                        } else {
                                            // getColumnIndexOrThrow fails when the provider has no
                                            // DATA column. That also lands in the catch, so
                                            // nothing is opened.
                                            cursor = getContentResolver().query(uri, proj, null, null, null);
                                            int col_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                                            // On an empty result getString throws, and the catch
                                            // shows a toast and opens nothing.
                                            cursor.moveToFirst();
                                            path = cursor.getString(col_index);
                                        }
                                    } else {
                                        path = MusicSelectActivity.getPathFromUri(MusicSelectActivity.this, uri);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // The return skips onPathSelected, so a file that cannot be
                                    // resolved never reaches the editor.
                                    ToastCompat.show(MusicSelectActivity.this, "Not support selected file.", Toast.LENGTH_SHORT);
                                    return;
                                } finally {
                                    // Runs on success, on failure and on the early return, so
                                    // every cursor opened above is closed.
                                    if (cursor != null) {
                                        try {
                                            cursor.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                                path = uri.getPath();
                            }
                            Log.e("===路径22--", uri.getQueryParameterNames() + "==");
                            // The path can be null here, for example when the DATA value is null
                            // or getPathFromUri finds no row.
                            onPathSelected(path);
                        }
                    } catch (Exception e) {
                    }
                    break;
                // Only a non-null "SavePath" is forwarded. A missing extra is ignored without any
                // message.
                case ACTION_REQUEST_CAMERA_IMAGE:
                    try {
                        String path = data.getStringExtra("SavePath");
                        Log.e("===路径11--", path + "==");

                        if (null != path) {
                            onPathSelected(path);
                        }
                    } catch (Exception e) {
                    }
                    break;
            }

        }
    }

    /**
     * The three empty bodies satisfy IActivity.
     */
    @Override
    public void iaa() {
    }

    @Override
    public void iab() {
    }

    @Override
    public void iac() {
    }

    /**
     * Reads the DATA column of the first row for the Uri. The result is null when the query
     * returns null, the cursor is empty, the column is absent or any exception occurs.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        String result = null;
        try {
            String[] proj = {MediaStore.Audio.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    result = cursor.getString(column_index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
