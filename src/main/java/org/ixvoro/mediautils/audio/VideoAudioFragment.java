/*
 * Lists the audio items returned by MediaScanner.getVideoAudios() in a vertical RecyclerView. Each
 * row opens AudioEditorActivity with the item's path and name, or opens a 300 by 240 dp dialog.
 * The dialog offers deleting the item, deleting all items or closing, and has no share action. The
 * items list is shared between the adapter and the dialog handlers, which change it and then call
 * refreshData. Deletion tries the MediaStore first and falls back to deleting the file.
 */
package org.ixvoro.mediautils.audio;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RelativeLayout;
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

public class VideoAudioFragment extends Fragment {

	public View rootView;
	private MediaScanner loader;
	private RecyclerView recyclerView;
	private BaseRecyclerAdapter adapter;
	private List<MusicItem> items = new ArrayList<>();
	/**
	 * Null while no dialog exists. The delete, delete-all and close handlers reset it to null so
	 * the next tap builds a new dialog.
	 */
	private Dialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_videoto_audio, container, false);
		// loadData must run first so the adapter is constructed with the loaded list, not the
		// initial empty one.
		loadData();
		initRecyclerView();
		return rootView;
	}

	private void loadData() {
		loader = MediaScanner.getInstance(getActivity());
		items = loader.getVideoAudios();
	}

	private void initRecyclerView() {
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recy_view_video);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		adapter = new BaseRecyclerAdapter(getActivity(),items) {
			@Override
			public int getLayoutId(int viewType) {
				return R.layout.layout_cropped_recy_item;
			}

			// position is final for capture by the click listeners. A size of 3.5 shows as "3.5
			// MB" and a duration of 42 as "42s".
			@Override
			public void bindItemData(ViewHolder holder, final int position) {
				TextView tv_title = holder.getTextView(R.id.tv_title);
				TextView tv_info = holder.getTextView(R.id.tv_info);
				TextView tv_fileMB = holder.getTextView(R.id.tv_fileMB);
				RelativeLayout rl_more = (RelativeLayout) holder.findView(R.id.rl_more);
				tv_title.setText(items.get(position).getName());
				tv_info.setText(items.get(position).getMimeType());
				tv_fileMB.setText(items.get(position).getSize()+" MB");
			    holder.getTextView(R.id.tv_time).setText(items.get(position).getDuration()+"s");
				holder.findView(R.id.ll_zj).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), AudioEditorActivity.class);
						// The "" prefix makes a null path or name arrive as the text "null".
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

		// Does nothing while a dialog already exists.
		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.ShareDialogTheme);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.layout_remove_dialog, null);
			// Back presses can't close it; only the handlers below dismiss it.
			dialog.setCancelable(false);
			dialog.setContentView(dialogView);
			dialogView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The file is deleted before the entry is removed, because removal shifts
					// later items into this index.
					deleteAudioFile(items.get(position).getPath(), getActivity());
					items.remove(position);
					dialog.dismiss();
					dialog = null;
					adapter.refreshData();
				}
			});
			dialogView.findViewById(R.id.tv_all_remove).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeAll();
				}
			});
			dialogView.findViewById(R.id.iv_rate_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					dialog = null;
				}
			});
			// Size and position are set after show(): centered, 300 by 240 dp converted to pixels.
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
	 * Deletes every item's file, then dismisses the dialog, clears the list, resets dialog and
	 * refreshes the adapter. dialog is used without a null check, as the delete-all handler only
	 * calls this while a dialog exists.
	 */
	public void removeAll() {
		for (int i = 0; i < items.size(); i++) {
			deleteAudioFile(items.get(i).getPath(), getActivity());
			Log.e("===删除222--", i+"==");
		}

		dialog.dismiss();
		items.clear();
		dialog = null;
		adapter.refreshData();
	}


	/**
	 * Same steps as CroppedAudioFragment.deleteAudioFile. An empty or null path returns, then
	 * matching MediaStore DATA rows are deleted. Only when none matched is the file deleted
	 * directly, and only if it is a regular file.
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
