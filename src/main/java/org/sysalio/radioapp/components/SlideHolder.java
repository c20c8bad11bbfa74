package org.sysalio.radioapp.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Side menu holder: the first child is the main content and the last child the menu, which is
 * laid over the content while open and gone while closed.
 */
public class SlideHolder extends FrameLayout {

    public SlideHolder(Context context) {
        super(context);
    }

    public SlideHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View menu = getMenu();
        if (menu != null) {
            menu.setVisibility(View.GONE);
            // Touches on the open menu must not reach the content below it.
            menu.setClickable(true);
        }
    }

    private View getMenu() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    public boolean isOpened() {
        View menu = getMenu();
        return menu != null && menu.getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        View menu = getMenu();
        if (menu == null) return;
        if (isOpened()) {
            menu.setVisibility(View.GONE);
        } else {
            menu.setVisibility(View.VISIBLE);
            menu.bringToFront();
        }
    }
}
