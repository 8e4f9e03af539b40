package com.nordeno.android.sdk.helpers;

import com.nordeno.android.sdk.R;

/**
 * Animations for fragment transactions, passed to IFragmentNavigation.showFragment.
 */
public final class FragmentAnimations {

    /**
     * The four anim resources of a transaction, in the order setCustomAnimations takes them.
     */
    public enum FragmentAnimation {
        /**
         * The new screen fades in over the old one, and back fades it out again.
         */
        FADE(R.anim.nordeno_activity_fade_in, R.anim.nordeno_activity_fade_out,
                R.anim.nordeno_activity_fade_in, R.anim.nordeno_activity_fade_out);

        /**
         * Anim resource of the screen that is shown.
         */
        public final int enter;
        /**
         * Anim resource of the screen that is replaced.
         */
        public final int exit;
        /**
         * Anim resource of the screen shown again when the back stack pops.
         */
        public final int popEnter;
        /**
         * Anim resource of the screen removed when the back stack pops.
         */
        public final int popExit;

        FragmentAnimation(int enter, int exit, int popEnter, int popExit) {
            this.enter = enter;
            this.exit = exit;
            this.popEnter = popEnter;
            this.popExit = popExit;
        }
    }
}
