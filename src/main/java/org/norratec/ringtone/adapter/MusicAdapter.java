/*
 * Binds rows of a MediaStore audio cursor to list items that show a title, an artist-album line,
 * an mm:ss duration and album art. The owner supplies and replaces the cursor through swapCursor,
 * which hands back the old cursor without closing it; changeCursor closes it. Taps are forwarded
 * to an AdapterView.OnItemClickListener with a null parent and the holder's current position.
 */
package org.norratec.ringtone.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.norratec.ringtone.R;
import org.norratec.ringtone.media.AlbumArt;

public class MusicAdapter extends RecyclerView.Adapter {

	private Cursor cursor;
	private Context context;
	private AdapterView.OnItemClickListener itemClickListener;

	/**
	 * Holds the four child views of one row so that binding doesn't look them up again.
	 */
	class ItemViewHolder extends RecyclerView.ViewHolder {
		
		ImageView iconView;
		TextView timeView;
		TextView titleView;
		TextView infoView;
		
		public ItemViewHolder(View itemView) {
			super(itemView);
			iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
			timeView = (TextView) itemView.findViewById(R.id.tv_time);
			titleView = (TextView) itemView.findViewById(R.id.tv_title);
			infoView = (TextView) itemView.findViewById(R.id.tv_info);
		}
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((ItemViewHolder) holder, position);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return inflateHolder(viewGroup, viewType);
	}
	
	public MusicAdapter(Context context, Cursor cursor) {
		this.context = context;
		this.cursor = cursor;
	}
	
	public ItemViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.adapter_music, null);
		return new ItemViewHolder(view);
	}
	
	public void bindItem(final ItemViewHolder holder, int position) {
		// With no cursor there are no rows, matching getItemCount returning 0.
		if(cursor == null) return ;
		// The shared cursor is moved on each bind, so every read below refers to this row.
		cursor.moveToPosition(position);
		String title = cursor.getString(cursor.getColumnIndex(AudioColumns.TITLE));
		holder.titleView.setText(title);
		String artist = cursor.getString(cursor.getColumnIndex(AudioColumns.ARTIST));
		if(TextUtils.isEmpty(artist)) {
			artist = "<unknown>";
		}
		String album = cursor.getString(cursor.getColumnIndex(AudioColumns.ALBUM));
		// Example: artist "Band" with album "Live" gives "Band-Live". An empty artist with an
		// empty album gives "<unknown>" alone.
		String info = artist;
		if(!TextUtils.isEmpty(album)) {
			info = artist + "-" + album;
		}
		holder.infoView.setText(info);
		holder.infoView.requestFocus();
		long timeLong = cursor.getLong(cursor.getColumnIndex(AudioColumns.DURATION));
		// The duration in milliseconds is formatted as whole minutes and seconds. For example,
		// 185000 ms shows "03:05" and 3700000 ms "61:40".
		String timeStr = String.format("%02d:%02d", timeLong / 60000, timeLong / 1000 % 60);
		holder.timeView.setText(timeStr);
		
		long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		int albumId = cursor.getInt(cursor.getColumnIndex(AudioColumns.ALBUM_ID));
		
		// Art is decoded during every bind, with volumeIndex 0 meaning the external volume. A null
		// result falls back to the default icon, which uses its own padding.
		final Bitmap bitmap = AlbumArt.loadAlbumArt(context, id, albumId, true, 0);
		int padding = 0;
		Bitmap icon;
		if(bitmap == null) {
			icon = AlbumArt.decodeDefaultArt(context, true);
			padding = (int) context.getResources().getDimension(R.dimen.adapter_item_icon_default_padding);
		} else {
			padding = (int) context.getResources().getDimension(R.dimen.adapter_item_icon_padding); 
			icon = bitmap;
		}
		holder.iconView.setPadding(padding, padding, padding, padding);
		holder.iconView.setImageBitmap(icon);
		
		// A new listener is set on every bind. It reads getAdapterPosition when tapped, so the
		// reported position follows later moves of the row, not the position bound here.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(itemClickListener != null) {
					itemClickListener.onItemClick(null, holder.itemView, holder.getAdapterPosition(), 0);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return cursor != null ? cursor.getCount() : 0;
	}
	
	public Cursor swapCursor(final Cursor cursor) {
        // Passing the cursor already held returns null and skips the refresh, so changeCursor
        // never closes the cursor still in use.
        if (this.cursor == cursor) {
            return null;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        notifyDataSetChanged();
        return oldCursor;
    }
	
	/**
	 * For callers that own the cursor. The loader-backed activity uses swapCursor instead.
	 */
	public void changeCursor(final Cursor cursor) {
        Cursor oldCursor = swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public Cursor getCursor() {
		return cursor;
	}

	
}
