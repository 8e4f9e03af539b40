package com.nordeno.android.sdk.adapters;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.helpers.Utilities;
import com.nordeno.android.sdk.imageloader.RemoteImageView;
import com.nordeno.android.sdk.models.PackIconImage;

import java.util.List;

public class ComposerStickersAdapter extends RecyclerView.Adapter<ComposerStickersAdapter.ViewHolder> {

    private List<PackIconImage> mStickers;
    /**
     * Each adapter has its own listener and cell size.
     */
    private OnItemClickListener listener;
    private int size = 0;
    
    // Provide a suitable constructor (depends on the kind of dataset)
    public ComposerStickersAdapter(List<PackIconImage> stickers, int columns) {
        mStickers = stickers;
        // The cell side is the screen width minus the navigation bar height and the gaps between
        // columns, divided by columns and truncated. For example, (1080 - 120 - 16 * 3) / 4 = 228.
        // A columns value of 0 throws ArithmeticException.
        size = (ResourcesHelper.getScreenSize().x - Utilities.navigationBarHeight - ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_xlarge_spacing) * (columns - 1)) / columns;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    
    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View stickerView = inflater.inflate(R.layout.nordeno_view_sdk_sticker_item, parent, false);

        return new ViewHolder(stickerView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // get the data model based on position
        holder.sticker = mStickers.get(position);
        // A snap item's image takes precedence. Otherwise animated stickers show their thumbnail
        // instead of the file.
        if (holder.sticker.getSnapItem() != null)
            holder.image.loadImage(holder.sticker.getSnapItem().getImage(), new PointF(size, size));
        else {
            String file = holder.sticker.getFilename();
            if (holder.sticker.isAnimated())
                file = holder.sticker.getThumbnail();
            holder.image.loadImage(file, new PointF(size, size));
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mStickers.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RemoteImageView image;
        private PackIconImage sticker;

        ViewHolder(View view) {
            super(view);
            image = (RemoteImageView) view.findViewById(R.id.nordeno_icon);
            // Cells are fixed squares using the size in effect when the holder is created.
            image.getLayoutParams().height = size;
            image.getLayoutParams().width = size;
            image.setPlaceHolderResource(0);
            image.setEnableTransition(false);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored without a listener. The sticker reported is the one last bound to
            // this holder.
            if (listener != null)
                listener.onItemClick(itemView, sticker, getLayoutPosition());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, PackIconImage sticker, int position);
    }
}
