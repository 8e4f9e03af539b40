/*
 * Contract for a host that shows IFragment screens, with an optional animation. It also removes
 * the current screen, sets the first one, adjusts top padding and keeps fragments registered for
 * notifications.
 */
package com.nordeno.android.sdk.interfaces;

import com.nordeno.android.sdk.helpers.FragmentAnimations;

public interface IFragmentNavigation {

    void showFragment(IFragment fragment);

    void showFragment(IFragment fragment, FragmentAnimations.FragmentAnimation fragmentAnimation);

    void removeCurrentFragment(boolean animate);

    void setInitialFragment(IFragment fragment);

    void fixTopPadding(boolean fixTop, boolean show);

    void registerFragmentForNotifications(IFragment fragment);

    void unregisterFragmentForNotifications(IFragment fragment);
}
