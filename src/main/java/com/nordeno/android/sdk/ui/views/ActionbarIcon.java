package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the custom action bar items (menu action views). Every constructor calls initialize,
 * where a subclass builds its content.
 */
public abstract class ActionbarIcon extends FrameLayout {

    public ActionbarIcon(Context context) {
        super(context);
        initialize();
    }

    public ActionbarIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ActionbarIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Builds the item's content; runs from the constructor, before the subclass's own fields are
     * initialized.
     */
    public abstract void initialize();
}
