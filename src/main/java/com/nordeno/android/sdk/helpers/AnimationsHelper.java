package com.nordeno.android.sdk.helpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.HashMap;

/**
 *
 * Helper class for view animations
 *
 */
public class AnimationsHelper {

    private static HashMap<View,Animator> animators = new HashMap<View, Animator>();

    /**
     * Toggle a given View using scaleX, scaleY and alpha
     *
     * @param view The view to toggle
     * @param from Initial scale and alpha
     * @param to Final scale and alpha
     */
    public static void toggleView(final View view,
                                  final float from, final float to){
        toggleView(view, from, to, from, to,
                ResourcesHelper.getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    /**
     * Toggle a given View using scaleX and scaleY and alpha
     *
     * @param view The view to toggle
     * @param from Initial scaleX and scaleY
     * @param to Final scaleX and scaleY
     * @param fromAlpha Initial alpha
     * @param toAlpha Final alpha
     * @param speed Animation speed
     */
    public static void toggleView(final View view,
                                  final float from, final float to,
                                  final float fromAlpha, final float toAlpha,
                                  final int speed){

        // Skip if the view is already in the requested state (a view that is still animating is not)
        if(!animators.containsKey(view) && (view.getVisibility() == View.VISIBLE && to == 1f && view.getAlpha() != from
                || view.getVisibility() == View.GONE && to == 0f)) return;

        if (animators.containsKey(view)) {
            // cancel the running animation
            animators.get(view).cancel();
            animators.remove(view);
        }

            ObjectAnimator animateXShrink = ObjectAnimator.ofFloat(view, "scaleX", from, to);
            ObjectAnimator animateYShrink = ObjectAnimator.ofFloat(view, "scaleY", from, to);

            ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha);

            AnimatorSet scaleAnimation = new AnimatorSet();

            scaleAnimation.playTogether(animateXShrink, animateYShrink, alpha);
            scaleAnimation.setInterpolator(new DecelerateInterpolator());
            scaleAnimation.setDuration(speed);
            scaleAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if(from == 0f) // First toggle
                        view.setVisibility(View.VISIBLE);
                    animators.put(view, animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animators.remove(view);
                    animation.removeAllListeners();
                    if(to == 0f) // Last toggle
                        view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animation.removeAllListeners();
                    animators.remove(view);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            scaleAnimation.start();
    }

    /**
     * Toggle a given View using alpha
     *
     * @param view The view to toggle
     * @param from Initial alpha
     * @param to Final alpha
     */
    public static void toggleAlphaView(final View view,
                                       final float from, final float to){
        toggleAlphaView(view, from, to,
                ResourcesHelper.getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    /**
     * Toggle a given View using alpha
     *
     * @param view The view to toggle
     * @param from Initial alpha
     * @param to Final alpha
     * @param speed Animation speed
     */
    public static void toggleAlphaView(final View view,
                                       final float from, final float to, final int speed){

        // Skip if the view is already in the requested state (a view that is still animating is not)
        if(!animators.containsKey(view) && (view.getVisibility() == View.VISIBLE && to == 1f && view.getAlpha() != from
             || view.getVisibility() == View.GONE && to == 0f)) return;

        if (animators.containsKey(view)) {
            // cancel the running animation
            animators.get(view).cancel();
            animators.remove(view);
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", from, to);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(speed);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if(from == 0f) // First toggle
                        view.setVisibility(View.VISIBLE);
                    animators.put(view, animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    animation.removeAllListeners();
                    animators.remove(view);

                    if(to == 0f) // Last toggle
                        view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animators.remove(view);
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animator.start();
    }

    /**
     * Growing animation for a view
     *
     * @param view The view to animate
     * @param fast Should the animation be fast
     */
    public static void growAnimation(final View view, final boolean fast){

        int speed = 400;
        if(fast) speed = 200;

        view.setScaleX(0);
        view.setScaleY(0);
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);

        ObjectAnimator animateXGrow = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1.1f);
        ObjectAnimator animateYGrow = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1.1f);

        ObjectAnimator animateXShrink = ObjectAnimator.ofFloat(view, "scaleX", 1.1f, 1f);
        ObjectAnimator animateYShrink = ObjectAnimator.ofFloat(view, "scaleY", 1.1f, 1f);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);

        AnimatorSet growAnimator = new AnimatorSet();
        growAnimator.setInterpolator(new DecelerateInterpolator());
        growAnimator.setDuration(speed / 4);
        growAnimator.playTogether(animateXGrow,animateYGrow);

        AnimatorSet shrinkAnimator = new AnimatorSet();
        shrinkAnimator.setInterpolator(new DecelerateInterpolator());
        shrinkAnimator.setDuration(speed / 2);
        shrinkAnimator.playTogether(animateXShrink, animateYShrink);

        AnimatorSet scaleAnimator = new AnimatorSet();
        scaleAnimator.playSequentially(growAnimator, shrinkAnimator);

        AnimatorSet fadeeAnimator = new AnimatorSet();
        fadeeAnimator.playTogether(scaleAnimator, fadeIn);
        fadeeAnimator.start();
    }

    /**
     * Rotation animator on the shortest path
     *
     * @param v View to animate
     * @param angle Final rotation angle
     * @return The new animator
     */
    public static ObjectAnimator shortRotateAnimator(View v,float angle) {

        float from = v.getRotation();
        from = (from % 360);
        v.setRotation(from);
        float  to = (angle % 360);
        if (to-from > 180) {
            to-=360;
        } else if (to-from < -180) {
            to+=360;
        }
        return ObjectAnimator.ofFloat(v,"rotation",from,to);
    }
}
