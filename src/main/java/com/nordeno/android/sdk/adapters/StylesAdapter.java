/*
 * Binds a list of PackIconImage styles into RecyclerView rows with a thumbnail, name and selection
 * mark, and forwards clicks to one listener. An entry with a null filename is the no-style entry:
 * it shows the pack's no-mask image with no name and is marked when selectedIcon is null. Other
 * entries are marked when their filename matches selectedIcon, ignoring case. As in
 * FiltersAdapter, the listener is static and shared by every instance until destroy clears it.
 */
package com.nordeno.android.sdk.adapters;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.imageloader.RemoteImageView;
import com.nordeno.android.sdk.models.PackIconImage;

import java.util.List;

public class StylesAdapter extends RecyclerView.Adapter<StylesAdapter.ViewHolder> {

    private List<PackIconImage> styles;
    /**
     * Compared with each style's filename, not its display name.
     */
    private String selectedIcon;
    /**
     * Read once at class load; used for the view size and the requested image size.
     */
    private static int size = ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_style_icon);

    public StylesAdapter(List<PackIconImage> styles) {
        this.styles = styles;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }

    private static OnItemClickListener listener;

    public interface OnItemClickListener {
        public void onItemClick(View view, PackIconImage icon, int position);
    }

    public void destroy() {
        listener = null;
        selectedIcon = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View photoView = inflater.inflate(R.layout.nordeno_view_style_item, parent, false);

        return new ViewHolder(photoView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.style = styles.get(position);
        // Reset first because holders are recycled and may still show an earlier row's mark.
        viewHolder.selected.setVisibility(View.GONE);
        if (viewHolder.style.getFilename() == null) {
            viewHolder.image.loadImage(SDKApplication.getPacks().getNoMaskUrl(),
                new PointF(size, size));
            // Cleared so a recycled holder does not keep a previous style's name.
            viewHolder.text.setText(null);
            if (selectedIcon == null)
                viewHolder.selected.setVisibility(View.VISIBLE);
        } else {
            // equalsIgnoreCase returns false for a null selectedIcon, so only the no-style entry
            // is marked then.
            if (viewHolder.style.getFilename().equalsIgnoreCase(selectedIcon))
                viewHolder.selected.setVisibility(View.VISIBLE);
            viewHolder.image.loadImage(viewHolder.style.getThumbnail(),
                new PointF(size, size));
            viewHolder.text.setText(viewHolder.style.getName());
        }
    }

    @Override
    public int getItemCount() {
        return styles.size();
    }

    public void setSelectedIcon(String selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener {

        private View selected;
        private RemoteImageView image;
        private TextView text;
        private PackIconImage style;

        ViewHolder(View itemView) {
            super(itemView);
            image = (RemoteImageView) itemView.findViewById(R.id.nordeno_icon);
            image.getLayoutParams().height = size;
            image.getLayoutParams().width = size;
            image.setPlaceHolderResource(0);
            image.setEnableTransition(false);
            itemView.setOnClickListener(this);
            text = (TextView) itemView.findViewById(R.id.nordeno_name);
            selected = itemView.findViewById(R.id.nordeno_icon_selected);
            selected.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            // style is the item from this holder's most recent bind; the position is the current
            // layout position.
            if (listener != null)
                listener.onItemClick(itemView, style, getLayoutPosition());
        }
    }
}
