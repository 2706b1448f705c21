package net.talromex.android.common.util;

import android.os.Build;
import android.view.MenuItem;
import android.widget.AbsListView;

/**
 * When scrolling in a list with a SearchView action button active, hide the
 * keyboard to be able to see more of the list.
 */

public class HideKeyboardOnScrollListener implements AbsListView.OnScrollListener {

    /**
     * Hides the soft keyboard when the first visible row changes while the search action view is
     * expanded.
     */
    MenuItem searchMenuItem;

    public HideKeyboardOnScrollListener(MenuItem searchMenuItem) {
        this.searchMenuItem = searchMenuItem;
    }

    public Integer lastFirstVisibleItem = null;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Below API 16 only the position is tracked and the keyboard is never hidden.
        if (Build.VERSION.SDK_INT >= 16)
        {
            // The first callback only records the position, so the initial onScroll during layout
            // does not hide the keyboard. Scrolling within the same row does not hide it either.
            if (lastFirstVisibleItem != null && firstVisibleItem != lastFirstVisibleItem) {
                if (searchMenuItem.isActionViewExpanded())
                    UiUtils.hideSoftKeyboard(view.getContext(), view);
            }
        }
        lastFirstVisibleItem = firstVisibleItem;
    }
}
