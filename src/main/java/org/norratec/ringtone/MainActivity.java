/*
 * Lists the audio files from every MediaStore volume in AlbumArt.VOLUMES in a spinner. The share
 * button writes the selected file's ringtone, alarm, notification and music flags to MediaStore
 * and makes it the system default for each checked type. onCreate finds the views, builds the
 * adapter and starts one loader per volume, and each finished cursor reaches the adapter through
 * mergeCursor. The four checked text views only toggle on click, and saveAsRingtone reads their
 * state when share is pressed.
 */
package org.norratec.ringtone;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.norratec.ringtone.media.AlbumArt;

import java.io.File;

public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private AppCompatButton shareButton;
    private Spinner musicSpinner;

    private SimpleCursorAdapter cursorAdapter;
    /**
     * One slot per volume, indexed by loader id, which equals the volume's index.
     */
    private final Cursor[] volumeCursors = new Cursor[AlbumArt.VOLUMES.length];
    private AppCompatCheckedTextView ringtoneCheck;
    private AppCompatCheckedTextView alarmCheck;
    private AppCompatCheckedTextView notificationCheck;
    private AppCompatCheckedTextView musicCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViews();

        setupList();
    }

    private void setupList(){

        final int volumeNum = AlbumArt.VOLUMES.length;


        // SimpleCursorAdapter pairs columns with views only as far as the views array goes. Title
        // binds to tv_info, duration to tv_time and album id to iv_icon, and the other three
        // columns bind to nothing. The cursor starts null until a loader finishes.
        cursorAdapter = new SimpleCursorAdapter(this,R.layout.adapter_music
                ,null
                ,new String[]{MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,MediaStore.Audio.Media.ALBUM,MediaStore.Audio.Media._ID}
                ,new int[]{R.id.tv_info,R.id.tv_time,R.id.iv_icon}
                ,CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        cursorAdapter.setViewBinder(new CursorViewBinder());


        // One loader per media volume; results are merged into the adapter's cursor
        for (int i = 0; i < volumeNum; i++) {
            Bundle args = new Bundle();
            args.putString("type", AlbumArt.VOLUMES[i]);
            // The loader id i is the index mergeCursor uses into volumeCursors.
            getLoaderManager().initLoader(i,args,this);
        }

        musicSpinner.setAdapter(cursorAdapter);

        shareButton.setOnClickListener(this);
        ringtoneCheck.setOnClickListener(this);
        alarmCheck.setOnClickListener(this);
        notificationCheck.setOnClickListener(this);
        musicCheck.setOnClickListener(this);
    }

    private void findViews(){
        shareButton = findViewById(R.id.btn_share);
        musicSpinner = findViewById(R.id.spn_share_music);
        ringtoneCheck = findViewById(R.id.ctv_ringtone);
        alarmCheck = findViewById(R.id.ctv_alarm);
        notificationCheck = findViewById(R.id.ctv_notification);
        musicCheck = findViewById(R.id.ctv_music);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The projection holds DATA for saveAsRingtone, the columns the binder reads, and _ID,
        // which CursorAdapter requires. Rows are sorted by DATE_ADDED ascending.
        Uri uri = MediaStore.Audio.Media.getContentUri(args.getString("type"));
        return new CursorLoader(this,uri,
                new String[]{MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DURATION,MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media._ID,MediaStore.Audio.Media.IS_ALARM,
                        MediaStore.Audio.Media.IS_MUSIC,MediaStore.Audio.Media.IS_RINGTONE,
                        MediaStore.Audio.Media.IS_NOTIFICATION
                }
                ,null,null,
                MediaStore.Audio.Media.DATE_ADDED);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mergeCursor(loader,data);
    }

    /**
     * Each loader's latest cursor is kept under its id (a reload replaces it) and the adapter gets
     * them merged in volume order. MergeCursor takes its columns from its first cursor, so until
     * the external one is in, the adapter gets the finished cursor as is.
     */
    public synchronized void mergeCursor(Loader<Cursor> loader, Cursor data) {

        volumeCursors[loader.getId()] = data;
        // Example with two volumes: if loader 1 finishes first, slot 0 is null and the adapter
        // gets loader 1's cursor alone. When loader 0 finishes, the adapter gets a MergeCursor
        // over both. The clone keeps later writes to the array out of the merged cursor.
        Cursor mergedCursor = volumeCursors[0] == null ? data : new MergeCursor(volumeCursors.clone());
        cursorAdapter.swapCursor(mergedCursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset of any one loader empties the spinner, while volumeCursors keeps its old
        // entries.
        cursorAdapter.swapCursor(null);
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if(viewId == R.id.btn_share){
            saveAsRingtone();
        }else if(viewId == R.id.ctv_ringtone){
            ringtoneCheck.setChecked(ringtoneCheck.isChecked()? false:true);

        }else if(viewId ==R.id.ctv_music){
            musicCheck.setChecked(musicCheck.isChecked()? false:true);

        }else if(viewId ==R.id.ctv_alarm){
            alarmCheck.setChecked(alarmCheck.isChecked()? false:true);
        }else if(viewId ==R.id.ctv_notification){
            notificationCheck.setChecked(notificationCheck.isChecked()? false:true);
        }
    }

    private void saveAsRingtone(){

        // For a cursor adapter, the selected item is the shared cursor moved to the selected row.
        // It is null when nothing is selected.
        Cursor cursor = (Cursor) musicSpinner.getSelectedItem();
        if(cursor == null) return;

        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
        File file = new File(path);
        ContentValues cv = new ContentValues();



        cv.put(MediaStore.Audio.Media.DATA,file.getAbsolutePath());
        cv.put(MediaStore.Audio.Media.TITLE,file.getName());
        cv.put(MediaStore.Audio.Media.MIME_TYPE,"audio/*");
        cv.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneCheck.isChecked());
        cv.put(MediaStore.Audio.Media.IS_ALARM, alarmCheck.isChecked());
        cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, notificationCheck.isChecked());
        cv.put(MediaStore.Audio.Media.IS_MUSIC, musicCheck.isChecked());

        // Picks the internal or external audio table according to the file's path.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

        // The URI returned by insert is passed unchanged to each default setting below.
        Uri  preUri = getContentResolver().insert(uri,cv);

        // RingtoneManager types are bit flags (ringtone 1, notification 2, alarm 4), so ringtone
        // plus alarm gives 5. It sets one default per call, so each flag set is passed on its own.
        // The music box only sets IS_MUSIC.
        int flag = 0;
        flag |= ringtoneCheck.isChecked()?RingtoneManager.TYPE_RINGTONE:0;
        flag |= alarmCheck.isChecked()?RingtoneManager.TYPE_ALARM:0;
        flag |= notificationCheck.isChecked()?RingtoneManager.TYPE_NOTIFICATION:0;


        // Worked example: flag 5 sets type 1, skips 2 and sets 4, then stops at 8 because 8 > 5.
        // With flag 0 the loop never runs.
        for (int type = 1; type <= flag; type <<= 1) {
            if ((flag & type) != 0) RingtoneManager.setActualDefaultRingtoneUri(this,type,preUri);
        }
    }

    private class CursorViewBinder implements SimpleCursorAdapter.ViewBinder{

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // columnIndex is the index of the column being bound. The title view shows
            // "title-artist-album".
            if(columnIndex == cursor.getColumnIndex(MediaStore.Audio.Media.TITLE) && view instanceof TextView){

                String title = cursor.getString(columnIndex)+"-"+
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))
                        +"-"+cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                ((TextView) view).setText(title);
                return true;

            }else if(columnIndex == cursor.getColumnIndex(MediaStore.Audio.Media.DURATION) && view instanceof TextView){
                // Duration is in milliseconds, shown as whole minutes and seconds: 215000 gives
                // "03:35" and 3700000 gives "61:40".
                long duration = cursor.getLong(columnIndex);
                String timeString = String.format("%02d:%02d", duration / 60000, duration / 1000 % 60);
                ((TextView) view).setText(timeString);
                return true;

            }else if(view instanceof ImageView){
                // The literal "album_id" is the same column as ALBUM_ID. The binder falls back to
                // the default art when no album art is found.
                Bitmap bm = AlbumArt.loadAlbumArt(MainActivity.this,
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
                        ,cursor.getInt(cursor.getColumnIndex("album_id")),true,0);
                if(bm == null){
                    bm = AlbumArt.decodeDefaultArt(MainActivity.this,true);
                }
                ((ImageView) view).setImageBitmap(bm);
                return true;

            }
            // Returning false lets SimpleCursorAdapter bind the column itself. Returning true
            // above stops it from overwriting the custom text or image.
            return false;
        }
    }
}
