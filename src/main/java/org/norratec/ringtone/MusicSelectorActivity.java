/*
 * Shows a searchable list of the device's external audio and hands the chosen track's path and
 * title to a subclass. Each change of the search text builds a selection bundle and starts a
 * CursorLoader under a new, higher id. Only the loader whose id equals loaderId feeds its cursor
 * to MusicAdapter, which reports taps back through onItemClick. A second route opens the system
 * content picker and turns the returned URI into a path with MediaPaths. Loaders with ids from
 * loaderId down to 0 are destroyed when the activity ends.
 */
package org.norratec.ringtone;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import org.norratec.ringtone.adapter.MusicAdapter;
import org.norratec.ringtone.media.MediaPaths;

/**
 * Abstract: subclasses decide what to do with a selected track through onTitleSelected and
 * onPathSelected.
 */
public abstract class MusicSelectorActivity extends AppCompatActivity 
implements
		LoaderManager.LoaderCallbacks, 
		SearchView.OnQueryTextListener, 
		View.OnClickListener,
		AdapterView.OnItemClickListener
{
	/**
	 * Both the loaders and MusicAdapter read these columns. The last entry is the external content
	 * URI text wrapped in double quotes, projected as an extra entry alongside the named columns.
	 */
	public static final String[] projection = new String[] { 
		BaseColumns._ID, 
		AudioColumns.TITLE, 
		AudioColumns.ALBUM, 
		AudioColumns.ALBUM_ID,
		AudioColumns.ARTIST, 
		AudioColumns.IS_MUSIC, 
		AudioColumns.IS_RINGTONE, 
		AudioColumns.IS_ALARM, 
		AudioColumns.DATA, 
		AudioColumns.IS_NOTIFICATION,
		AudioColumns.DURATION, 
		"\"" + Media.EXTERNAL_CONTENT_URI + "\"", 
		};
	private SearchView searchView;
	private RecyclerView recyclerView;
	private MusicAdapter adapter;
	/**
	 * Id of the newest loader. 0 is the unfiltered startup load and each text change raises it by
	 * one, so onDestroy can clear every id from it down to 0.
	 */
	private int loaderId = 0;
	private ImageView folderButton;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The callbacks are untyped, so the result is cast here. Only the newest search's loader
		// fills the list: an older one that finishes late or reloads is ignored.
		if (loader.getId() == loaderId) applyCursor(loader, (Cursor) data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initViews looks up the search view, list and buttons.
		// initViews must run before initList, because initList uses recyclerView.
		setContentView(R.layout.activity_music_selector);
		initViews();
		initList();
	}

	private void initList() {
		// Starts with no cursor, so getItemCount is 0 until the first load finishes.
		adapter = new MusicAdapter(this, null);
		adapter.setOnItemClickListener(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);
		
		// Id 0 with null args reaches onCreateLoader with no selection, so the first list holds
		// all external audio.
		getLoaderManager().initLoader(loaderId, null, this);
	}

	private void initViews() {
		searchView = (SearchView) this.findViewById(R.id.search_view);
		// Iconifying and then un-iconifying and expanding the view leaves the search field open
		// when the screen appears.
		searchView.setIconified(true);
		searchView.setFocusable(true); 
		searchView.setIconifiedByDefault(true);
		searchView.setSubmitButtonEnabled(false);
		searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);
        searchView.onActionViewExpanded();
		
        // The AppCompat inner views are restyled to one dark background, and a lookup that finds
        // nothing is skipped.
        View lin = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate); 
        if(lin != null) lin.setBackgroundColor(Color.parseColor("#505050"));
		
        ImageView search = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_mag_icon);
        if(search != null) search.setBackgroundColor(Color.parseColor("#505050"));
        ImageView close = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
        if(close != null) close.setImageResource(R.drawable.image_remove);
        LinearLayout submit = (LinearLayout) searchView.findViewById(android.support.v7.appcompat.R.id.submit_area);
        if(submit != null) {
        	submit.setBackgroundColor(Color.parseColor("#505050"));
        	// A 2 dp by 24 dp divider inserted at index 0 sits before the go button in the submit
        	// area.
        	View view = new View(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(this, 2), dpToPx(this, 24));
			params.gravity = Gravity.CENTER;
			view.setLayoutParams(params);
			view.setBackgroundColor(0xFF444444);
			submit.addView(view, 0);
        	ImageView ok = (ImageView) submit.findViewById(android.support.v7.appcompat.R.id.search_go_btn);
        	ok.setImageResource(R.drawable.search_text);
        }
		SearchView.SearchAutoComplete autoCompleteTextView = (SearchView.SearchAutoComplete) 
				searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
		if(autoCompleteTextView != null) {
			autoCompleteTextView.setTextSize(13);
			autoCompleteTextView.setHintTextColor(0xFF666666);
			autoCompleteTextView.setTextColor(0xFFFFFFFF);
			autoCompleteTextView.setBackgroundColor(Color.parseColor("#505050"));
		}
		searchView.setQueryHint("Search for music");
		recyclerView = (RecyclerView) findViewById(R.id.rv_music_list);
		folderButton = (ImageView) findViewById(R.id.fab_folder);
		folderButton.setOnClickListener(this);
		findViewById(R.id.iv_back).setOnClickListener(this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The keys "selection" and "argsArray" must match those written by searchMusic; without
		// args the query is unfiltered.
		String selection = null;
		String[] argsArray = null;
		if (args != null) {
			selection = args.getString("selection");
			argsArray = args.getStringArray("argsArray");
		}
		// A null sort order leaves row order to the provider.
		return new CursorLoader(this, Media.EXTERNAL_CONTENT_URI, projection,
				selection, argsArray, null);
	}

	/**
	 * The loader owns the cursor, so the replaced one is swapped out, not closed. The focus request
	 * is posted so it runs after the list has taken the new cursor.
	 */
	public void applyCursor(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
		if (searchView != null) {
			searchView.post(new Runnable() {
				@Override
				public void run() {
					searchView.requestFocus();
				}
			});
		}
	}
	

	@Override
	public void onLoaderReset(Loader loader) {
		// The adapter drops the cursor before the loader closes it, so binding never reads a
		// closed cursor.
		adapter.swapCursor(null);
	}

	private void searchMusic(String text) {
		ArrayList<String> list = new ArrayList<String>();
		// Example: text "rock" gives a selection requiring _DATA LIKE "%" and TITLE, ARTIST or
		// ALBUM LIKE "%rock%", with args ["%", "%rock%", "%rock%", "%rock%"]. Null or empty text
		// keeps only the _DATA condition with the arg "%".
		String selection = "(_DATA LIKE ?)";
		// The "%" argument always comes first, binding the leading _DATA placeholder in both forms
		// of the selection.
		list.add(0, "%");
		if (text != null && text.length() > 0) {
			text = '%' + text + '%';
			selection = "(" + "(_DATA LIKE ?)" + " AND "
					+ "((" + "TITLE" + " LIKE ?)"
					+ " OR (" + "ARTIST" + " LIKE ?)"
					+ " OR (" + "ALBUM" + " LIKE ?)))";
			list.add(text);
			list.add(text);
			list.add(text);
		}
		String[] argsArray = list.toArray(new String[] {});
		Bundle bundle = new Bundle();
		bundle.putString("selection", selection);
		bundle.putStringArray("argsArray", argsArray);
		// Each search takes a new id instead of restarting the current loader, so a result from an
		// earlier query never passes onLoadFinished's id check. Earlier loaders stay alive until
		// onDestroy.
		getLoaderManager().initLoader(++loaderId, bundle,
				MusicSelectorActivity.this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row is read from the adapter's current cursor at the tapped position. The title is
		// reported before the path.
		Cursor cursor = adapter.getCursor();
		if(cursor != null) {
			cursor.moveToPosition(position);
			String data = cursor.getString(cursor.getColumnIndex(AudioColumns.DATA));
			this.onTitleSelected(cursor.getString(cursor.getColumnIndex(AudioColumns.TITLE)));
			this.onPathSelected(data);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (searchView != null) {
			// Submitting only hides the keyboard and drops focus, because the search already ran
			// on each text change. Returning true marks the submit as handled.
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			}
			searchView.clearFocus();
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Every text change, including clearing the text, starts a new load. Returning false
		// leaves the SearchView's default handling in place.
		searchMusic(newText);
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// Only the folder button and the back arrow are registered with this listener, in
		// initViews.
		switch(v.getId()) {
		case R.id.fab_folder:
			openFilePicker();
			break;
		case R.id.iv_back: 
			finish();
			break;
		}
	}
		
	/**
	 * Request code that handleFileResult checks to recognise the picker's result.
	 */
	private static final int FILE_CODE = 1;
	
	// 打开文件
	protected void openFilePicker() {
		// Asks any app that can open audio for one openable file. If none can be started, the
		// exception is caught and a toast is shown instead.
		try{
			Intent intentFile = new Intent(Intent.ACTION_GET_CONTENT);
			intentFile.setType("audio/*");
			intentFile.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intentFile, FILE_CODE);
		} catch(Exception e){	
			Toast.makeText(this, R.string.toast_no_folder_manager, Toast.LENGTH_SHORT).show(); 
		}
	}
	
	// 处理文件
	protected void handleFileResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for FILE_CODE is handled; cancelled picks and other request
		// codes do nothing here.
		if (resultCode == RESULT_OK) {
			if (requestCode == FILE_CODE) {
				Uri uri = data.getData();
				if(uri == null){
					Toast.makeText(this, "Select audio is inValid!!! please reselect!", Toast.LENGTH_LONG).show();
				}else{
					// A non-content URI, such as a file URI, uses its path directly. A content URI
					// is resolved through the DATA column, which yields null when the provider
					// returns no row, and that null is passed on.
					String path = uri.getPath();
					Log.e("===路径--", uri.getQueryParameterNames()+"==");
					if("content".equalsIgnoreCase(uri.getScheme())) {
						path = MediaPaths.getPathFromUri(this, uri);
					}
					onPathSelected(path);
				}
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker result is handled before the superclass sees it.
		handleFileResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Receives a file path from a list tap or from the picker. From the picker the path may be
	 * null.
	 */
	protected abstract void onPathSelected(String path);
	
	/**
	 * Called only for list taps, just before onPathSelected.
	 */
	protected abstract void onTitleSelected(String name);

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Walks ids from the newest down to 0, the range that initList and searchMusic have used.
		for(int i = loaderId; i >= 0; i--) {
			getLoaderManager().destroyLoader(i);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Focus is dropped on pause; applyCursor requests it again after the next load.
		if(searchView != null) searchView.clearFocus();
	}

	public static int dpToPx(Context context,int dp) {
		// Example: at a density factor of 2.0, 24 dp gives 48 px. Fractions are truncated by the
		// cast.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

}
