/*
 * Binds a list of PackIconImage effects into RecyclerView rows, marks the selected one and
 * forwards clicks to one listener. onBindViewHolder reads the state set by setSelectedIcon,
 * setBorders and setRotation, so a change shows only on rows bound after it. An icon with a null
 * name is the no-effect entry: it shows the pack's no-mask image and is marked when selectedIcon
 * is null.
 */
package com.nordeno.android.sdk.adapters;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.imageloader.RemoteImageView;
import com.nordeno.android.sdk.models.PackIconImage;

import java.util.List;

public class FiltersAdapter extends RecyclerView.Adapter<FiltersAdapter.ViewHolder> {

    private List<PackIconImage> mIcons;
    /**
     * Compared case-insensitively with each icon name; null marks the no-effect entry instead.
     */
    private String selectedIcon;
    private boolean borders = false;
    private int rotation;
    /**
     * Read once when the class loads; used both as the view size and as the requested image size.
     */
    private static int size = ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_effect_icon);
    private static int padding = ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_effects_padding);

    public FiltersAdapter(List<PackIconImage> icons) {
        mIcons = icons;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }

    /**
     * Static, so it is shared by all instances and is cleared only by destroy.
     */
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

        View photoView = inflater.inflate(R.layout.nordeno_view_filter_item, parent, false);

        return new ViewHolder(photoView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.icon = mIcons.get(position);
        // Holders are recycled, so padding, background and the selection mark from an earlier bind
        // are reset before the new icon is applied.
        viewHolder.image.setPadding(0, 0, 0, 0);
        viewHolder.image.setBackgroundResource(0);
        viewHolder.selected.setVisibility(View.GONE);
        if (viewHolder.icon.getName() == null) {
            if (selectedIcon == null)
                viewHolder.selected.setVisibility(View.VISIBLE);
            viewHolder.image.loadImage(SDKApplication.getPacks().getNoMaskUrl(),
                new PointF(size, size));
        } else {
            // equalsIgnoreCase returns false for a null selectedIcon, so only the no-effect entry
            // is marked then.
            if (viewHolder.icon.getName().equalsIgnoreCase(selectedIcon))
                viewHolder.selected.setVisibility(View.VISIBLE);
            viewHolder.image.loadImage(viewHolder.icon.getThumbnail(),
                new PointF(size, size));
            if (borders) {
                viewHolder.image.setBackgroundResource(
                    R.drawable.nordeno_effect_background);
                viewHolder.image.setPadding(padding, padding, padding, padding);
            }
        }
        // Without borders the image counter-rotates: setRotation(90) shows it at -90 degrees. This
        // also applies to the no-effect entry.
        if (borders)
            viewHolder.image.setRotation(0);
        else
            viewHolder.image.setRotation(-rotation);
    }

    public void setBorders(boolean borders) {
        this.borders = borders;
    }

    @Override
    public int getItemCount() {
        return mIcons.size();
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setSelectedIcon(String selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View selected;
        private RemoteImageView image;
        private PackIconImage icon;

        ViewHolder(View itemView) {
            super(itemView);
            image = (RemoteImageView) itemView.findViewById(R.id.nordeno_icon);
            // A fixed square size is set once per holder, not on each bind.
            image.getLayoutParams().height = size;
            image.getLayoutParams().width = size;
            image.setPlaceHolderResource(0);
            image.setEnableTransition(false);
            selected = itemView.findViewById(R.id.nordeno_icon_selected);
            selected.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // icon is whatever onBindViewHolder last stored in this holder.
            if (listener != null)
                listener.onItemClick(itemView, icon, getLayoutPosition());
        }
    }
}
