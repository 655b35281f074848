/*
 * Shows the audio list returned by MediaScanner.getEditorAudios() in a vertical RecyclerView.
 * Tapping a row's editor area opens AudioEditorActivity with the item's path and name, and tapping
 * its more area opens a 300 by 240 dp dialog to delete the item, delete all items or share the
 * item. The same items list feeds the adapter and is changed by the dialog handlers, which then
 * call refreshData. Sharing sets shareAsMp3 first; shareUri reads it later to pick the MIME type.
 */
package org.ixvoro.mediautils.audio;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.mediautils.activity.AudioEditorActivity;
import org.ixvoro.slideshow.adapter.BaseRecyclerAdapter;
import org.ixvoro.slideshow.adapter.ViewHolder;
import org.ixvoro.slideshow.util.MediaScanner;
import org.ixvoro.sys.util.DisplayUtil;

public class CroppedAudioFragment extends Fragment {

	private View rootView;
	private MediaScanner loader;
	private RecyclerView recyclerView;
	private BaseRecyclerAdapter adapter;
	/**
	 * Starts empty but loadData replaces it; the adapter and every handler read this field by
	 * index.
	 */
	private List<MusicItem> items = new ArrayList<>();
	/**
	 * Null while no dialog exists. The delete, delete-all and close handlers dismiss it and set it
	 * back to null, so the next tap on a row builds a new dialog.
	 */
	private Dialog dialog;
	/**
	 * Written by the share handler just before shareFile and read by shareUri, which may run later
	 * from the media-scan callback.
	 */
	private boolean shareAsMp3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_cropped, container, false);
		// loadData must run before initRecyclerView so the adapter's constructor gets the loaded
		// list rather than the initial empty one.
		loadData();
		initRecyclerView();
		return rootView;
	}

	private void loadData() {
		loader = MediaScanner.getInstance(getActivity());
		items = loader.getEditorAudios();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initRecyclerView() {
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recy_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		adapter = new BaseRecyclerAdapter(getActivity(),items) {
			@Override
			public int getLayoutId(int viewType) {
				return R.layout.layout_cropped_recy_item;
			}

			@Override
			public void bindItemData(ViewHolder holder, final int position) {
				TextView tv_title = holder.getTextView(R.id.tv_title);
				TextView tv_info = holder.getTextView(R.id.tv_info);
				TextView tv_fileMB = holder.getTextView(R.id.tv_fileMB);
				TextView tv_time = holder.getTextView(R.id.tv_time);
				tv_title.setText(items.get(position).getName());
				tv_info.setText(items.get(position).getMimeType());
				tv_fileMB.setText(items.get(position).getSize()+" MB");
				tv_time.setText(items.get(position).getDuration()+"s");
				holder.findView(R.id.ll_zj).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), AudioEditorActivity.class);
						// Prefixing "" turns a null path or name into the text "null" rather than
						// a null extra.
						intent.putExtra("AudioPath", "" + items.get(position).getPath());
						intent.putExtra("fileName", "" + items.get(position).getName());
						startActivity(intent);
					}
				});
				holder.findView(R.id.rl_more).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showRemoveDialog(position);
					}
				});
			}
		};
		recyclerView.setAdapter(adapter);

	}

	private void showRemoveDialog(final int position) {
		// When a dialog already exists this call does nothing.
		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.ShareDialogTheme);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.layout_remove_dialog, null);
			// Not cancelable, so a back press does not close it; only the handlers below dismiss
			// it.
			dialog.setCancelable(false);
			dialog.setContentView(dialogView);
			dialogView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The file is deleted before the list entry is removed, because removing it
					// shifts later items down to this index.
					deleteAudioFile(items.get(position).getPath(), getActivity());
					items.remove(position);
					dialog.dismiss();
					dialog = null;
					adapter.refreshData();
					Log.e("===删除--", position+"==");
				}
			});
			dialogView.findViewById(R.id.tv_all_remove).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeAll();

				}
			});
			dialogView.findViewById(R.id.tv_share).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the MIME type "audio/x-wav" is shared as WAV; every other type is
					// shared as MP3.
					if (items.get(position).getMimeType().equals("audio/x-wav")) {
						shareAsMp3 = false;
					} else {
						shareAsMp3 = true;
					}
					String filePath = items.get(position).getPath();
					shareFile(filePath);
				}
			});
			dialogView.findViewById(R.id.iv_rate_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					dialog = null;
				}
			});
			// The window attributes are applied after show(): centered, and 300 by 240 dp
			// converted to pixels by DisplayUtil.dpToPx.
			dialog.show();

			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(R.drawable.radius_bg2);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.gravity = Gravity.CENTER;
			lp.width = (DisplayUtil.dpToPx(getActivity(), 300));
			lp.height = (DisplayUtil.dpToPx(getActivity(), 240));
			dialog.getWindow().setAttributes(lp);
		}
	}


	/**
	 * Does nothing for a null path or a missing file. It first inserts the path as an audio DATA
	 * row to get a content Uri. If the insert returns null or throws (a phone refuses a second row
	 * for a path it has), it falls back to a media scan and shares the Uri the scan reports.
	 */
	private void shareFile(String audioPath) {
		if (audioPath != null) {
			File audioFile = new File(audioPath);

			if (audioFile == null || !audioFile.exists()) {

			} else {
				try {
					ContentValues values = new ContentValues(1);
					values.put(MediaStore.Audio.Media.DATA, audioFile.getAbsolutePath());

					Uri uri = getActivity().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (uri != null) {
						shareUri(uri);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// If the insert gave no Uri, sharing happens from the scan callback, and only
					// when the scan reports a Uri. An exception thrown while starting the scan is
					// caught and dropped.
					MediaScannerConnection.scanFile(getActivity().getApplicationContext(), new String[]{audioPath}, null, new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {
							if (uri != null) {
								shareUri(uri);
							}
						}
					});
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Sends the Uri as EXTRA_STREAM through ACTION_SEND, typed "audio/mp3" or "audio/wav" from
	 * shareAsMp3, with the app name as EXTRA_TEXT. With no package set, any app that handles the
	 * intent can receive it. It is started directly, without a chooser.
	 */
	private void shareUri(Uri uri) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.setPackage(null);
		if (shareAsMp3) {
			sendIntent.setType("audio/mp3");
		} else {
			sendIntent.setType("audio/wav");
		}
		sendIntent.putExtra(Intent.EXTRA_TITLE, "Share Audio");
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(org.norratec.ringtone.R.string.app_name));

		startActivity(sendIntent);
	}

	/**
	 * Deletes each item's file through deleteAudioFile, then dismisses the dialog, empties the
	 * list, resets dialog to null and refreshes the adapter. It uses dialog without a null check,
	 * so it relies on a dialog existing, as it does when the delete-all handler calls it.
	 */
	public void removeAll() {
		for (int i = 0; i < items.size(); i++) {
			deleteAudioFile(items.get(i).getPath(), getActivity());
		}

		dialog.dismiss();
		items.clear();
		dialog = null;
		adapter.refreshData();
	}


	/**
	 * Returns at once for a null or empty path. Otherwise it deletes MediaStore audio rows whose
	 * DATA column equals the path. Only when no row was deleted does it delete the file directly,
	 * and isFile() skips directories and paths that don't exist.
	 */
	public static void deleteAudioFile(String audioPath, Context context) {
		if (TextUtils.isEmpty(audioPath)) {
			return;
		}
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = context.getContentResolver();
		int deletedItems = resolver.delete(uri, MediaStore.Audio.Media.DATA + "=?", new String[]{audioPath});
		if (deletedItems == 0) {
			File file = new File(audioPath);
			if (file.isFile()) {
				file.delete();
			}
		}
	}

}
