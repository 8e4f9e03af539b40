/*
 * Pager adapter and page transformer for the camera mode selector, turning a list of mode codes
 * into CameraModeIconView pages. Code 0 maps to the photo icon, 1 to burst (GIF) and 2 to video.
 * Each page starts half transparent and counter-rotated by the stored rotation. transformPage
 * fades and shrinks pages as they move off centre, and every getItemPosition call animates the
 * page toward the current rotation.
 */
package com.nordeno.android.sdk.adapters;

import android.animation.ObjectAnimator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.AnimationsHelper;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.ui.views.CameraModeIconView;

import java.util.List;

public class CameraModesAdapter extends PagerAdapter implements ViewPager.PageTransformer {

    public static final int PAGES = 3;
    public static final int LOOPS = 100;

    private List<Integer> icons;
    private CameraModeIconView.ModeIconListener listener;
    private int rotation = 0;

    public CameraModesAdapter(CameraModeIconView.ModeIconListener listener, List<Integer> icons) {
        this.listener = listener;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        return icons.size();
    }

    public int getFirstPage() {
        // Picks a middle page when there is more than one icon: 3 icons give 3 / 2 + 1 = 2, while
        // one icon or an empty list gives 0.
        return icons.size() > 1 ? (icons.size() / 2) + 1 : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final int realPosition = position;
        CameraModeIconView img = new CameraModeIconView(container.getContext());
        // Any code other than 0, 1 or 2 leaves the icon unset, but the view is still added and
        // returned.
        if (icons.get(position) == 0)
            img.setIcon(R.drawable.nordeno_ic_camera_photo, CameraModeIconView.Mode.PICTURE, realPosition);
        else if (icons.get(position) == 1)
            img.setIcon(R.drawable.nordeno_ic_camera_burst, CameraModeIconView.Mode.GIF, realPosition);
        else if (icons.get(position) == 2)
            img.setIcon(R.drawable.nordeno_ic_camera_video, CameraModeIconView.Mode.VIDEO, realPosition);
        img.setAlpha(0.5f);
        img.setModeIconListener(listener);
        // Negated so the icon counters the stored orientation, for example -90 when rotation is
        // 90.
        img.setRotation(-rotation);
        container.addView(img);
        return img;
    }

    public int getItem(int i) {
        return icons.get(i);
    }

    @Override
    public int getItemPosition(Object object) {
        View view = (View) object;
        // ViewPager calls this for each page on notifyDataSetChanged, so that call doubles as the
        // trigger for rotating every visible icon. The inherited result keeps pages in place.
        rotateImage(view);
        return super.getItemPosition(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void transformPage(View view, float position) {
        // At the centre (position 0) alpha and scale are both 1. At position 0.5 alpha reaches 0,
        // and at position 1 the scale is 1 - 1 / 1.5, about 0.33.
        view.setAlpha(1 - Math.abs(2 * position));
        view.setScaleX(1 - (Math.abs((position / 1.5f))));
        view.setScaleY(1 - (Math.abs(position / 1.5f)));
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    private void rotateImage(View view) {
        // The target angle is 360 - rotation, e.g. 270 for a rotation of 90. The animation starts
        // after the system medium animation time and runs for the long animation time.
        ObjectAnimator animator = AnimationsHelper.shortRotateAnimator(view, 360 - rotation);
        animator.setStartDelay(ResourcesHelper.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animator.setDuration(ResourcesHelper.getResources().getInteger(android.R.integer.config_longAnimTime));
        animator.start();
    }
}
