/*
 * Wraps a list item view and caches child views by id, so each id is searched once per holder. The
 * cache is also set as the root view's tag.
 */
package org.ixvoro.slideshow.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder extends RecyclerView.ViewHolder {
    private View rootView;
    private SparseArray<View> views = new SparseArray<>();

    public ViewHolder(View itemView) {
        super(itemView);
        this.views = new SparseArray<>();
        this.rootView = super.itemView;
        this.rootView.setTag(this.views);
    }

    @SuppressWarnings({"unchecked"})
    public <T extends View> T findView(int viewId) {
        // get returns null for a stored null, so an id that is not found is searched again on each
        // call.
        View view = this.views.get(viewId);
        if (view == null) {
            view = this.rootView.findViewById(viewId);
            this.views.put(viewId, view);
        }
        return (T) view;
    }

    public ImageView getImageView(int viewId) {
        return (ImageView) findView(viewId);
    }

    public TextView getTextView(int viewId) {
        return (TextView) findView(viewId);
    }
}
