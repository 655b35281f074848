/*
 * Lays out header views, then data items, then footer views as one RecyclerView list, with the
 * section encoded in the view type. Subclasses supply a layout id and bind each data item. They
 * always receive indices into dataList rather than adapter positions, and the click listener gets
 * the same kind of index. Under a grid layout, headers and footers span the full row; under a
 * staggered grid they are set to full span when attached.
 */
package org.ixvoro.slideshow.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter {
    /**
     * Replaced by the constructor argument; getItemCount treats a null list like an empty one.
     */
    public List<T> dataList = new ArrayList<>();
    public List<View> headerViews = new ArrayList<>();
    public List<View> footerViews = new ArrayList<>();
    public Context context;
    /**
     * Both fields are rewritten on every attach and hold the values of the last holder attached.
     */
    public int spanSize;
    public boolean isDataItem;
    private OnItemClickListener listener;

    public BaseRecyclerAdapter(Context context, List<T> dataList) {
        super();
        this.dataList = dataList;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public abstract int getLayoutId(int viewType);

    public abstract void bindItemData(ViewHolder viewHolder, int position);

    // Header views get positive view types, footer views negative ones, data items 0
    public int getItemViewType(int position) {
        // Example with 2 headers, 5 items and 1 footer: positions 0 and 1 give 1 and 2, positions
        // 2 to 6 give 0, and position 7 gives -1 - (7 - 7) = -1.
        return 
                !this.headerViews.isEmpty() && position < this.headerViews.size() ? position + 1 :
                        
                        !this.footerViews.isEmpty() && position >= this.headerViews.size() + this.dataList.size() ? -1 - (position - (this.headerViews
                                .size() + this.dataList.size())) : 0;
    }

    public int getItemCount() {
        int headerSize = 0;
        int footSize = 0;
        // With no data the count is headers plus footers, and footers are only counted when the
        // header list is not null.
        if ((this.dataList == null) || (this.dataList.isEmpty())) {
            if (this.headerViews != null) {
                headerSize = headerViews.size();
                if (this.footerViews != null) {
                    footSize = this.footerViews.size();
                }
            }
            return headerSize + footSize;
        }
        return this.headerViews.size() + this.dataList.size() + this.footerViews.size();
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindItem((ViewHolder) holder, position);
    }

    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        forwardHolder((ViewHolder) holder);
    }

    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        applyHolderLayout((ViewHolder) holder);
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only a GridLayoutManager is handled here; staggered grids are handled per holder on
        // attach.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if ((layoutManager instanceof GridLayoutManager)) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // Header and footer views span the whole row
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                public int getSpanSize(int position) {
                    return BaseRecyclerAdapter.this.getItemViewType(position) != 0 ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    public void forwardHolder(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public void applyHolderLayout(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Uses the layout position at attach time. For a staggered grid, spanSize holds the span
        // index rather than a size.
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null) {
            this.isDataItem = (getItemViewType(holder.getLayoutPosition()) == 0);
            if ((lp instanceof GridLayoutManager.LayoutParams)) {
                this.spanSize = ((GridLayoutManager.LayoutParams) lp).getSpanSize();
            } else if ((lp instanceof StaggeredGridLayoutManager.LayoutParams)) {
                StaggeredGridLayoutManager.LayoutParams slp = (StaggeredGridLayoutManager.LayoutParams) lp;
                this.spanSize = slp.getSpanIndex();
                slp.setFullSpan(!this.isDataItem);
            }
        }
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        // View type 1 maps to header 0, type -1 to footer 0 and -2 to footer 1, undoing
        // getItemViewType. Each header or footer view object becomes the item view itself instead
        // of being inflated anew.
        if ((!this.headerViews.isEmpty()) && (viewType > 0)) {
            holder = new ViewHolder(this.headerViews.get(viewType - 1));
        } else if ((!this.footerViews.isEmpty()) && (viewType <= -1)) {
            holder = new ViewHolder(this.footerViews.get(-viewType - 1));
        } else {
            View view = LayoutInflater.from(this.context).inflate(getLayoutId(viewType), parent, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    public void bindItem(final ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            // With 2 headers, adapter position 4 binds data index 2. Headers and footers are not
            // bound.
            bindItemData(holder, position - this.headerViews.size());
            if (this.listener != null) {
                // The click reads the adapter position at click time, so the index stays right
                // after items move. The listener must be set before binding to be attached.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        BaseRecyclerAdapter.this.listener.onItemClick(holder.getAdapterPosition() - BaseRecyclerAdapter.this.headerViews.size());
                    }
                });
            }
        }
    }

    public void refreshData() {
        notifyDataSetChanged();
    }

    public static abstract interface OnItemClickListener {
        public abstract void onItemClick(int position);
    }
}
