/*
 * A SwipeRefreshLayout whose pull-to-refresh gesture depends on the scroll position of a view set
 * through setMyScrollableView, instead of on its own child.
 */
package pt.aldalor.thesam.zcustoms;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class SwipeRefreshCustom extends SwipeRefreshLayout {
    View mMyScrollableView = null;

    public SwipeRefreshCustom(Context context) {
        super(context);
    }

    public SwipeRefreshCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyScrollableView(View view) {
        mMyScrollableView = view;
    }

    // Refresh is only allowed once the assigned view is scrolled to its top
    @Override
    public boolean canChildScrollUp() {
        // With no view assigned, this returns false, so the refresh gesture is never blocked.
        if (mMyScrollableView == null) {
            return false;
        }
        else {
            // Direction -1 asks about scrolling upward, so this stays true while content remains
            // above.
            return ViewCompat.canScrollVertically(mMyScrollableView, -1);
        }
    }
}
