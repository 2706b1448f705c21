package net.talromex.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * View visibility, soft keyboard and unit helpers.
 */

public class UiUtils {

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses the view and shows the keyboard for it. In an activity's onCreate the window has no
     * focus yet and showSoftInput does nothing, so the activity's soft input mode asks for it too.
     */
    public static void showSoftKeyboard(Context context, View view) {
        view.requestFocus();
        if (context instanceof Activity) {
            ((Activity) context).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows the keyboard for whatever view has focus, without needing the view. A keyboard the user
     * opened stays open.
     */
    @SuppressWarnings("deprecation")
    public static void showSoftKeyboard2(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /** Only an activity has a current focus; for any other context this does nothing. */
    public static void clearCurrentFocusAndHideKeyboard(Context context) {
        if (context instanceof Activity) {
            View focused = ((Activity) context).getCurrentFocus();
            if (focused != null) {
                focused.clearFocus();
                hideSoftKeyboard(context, focused);
            }
        }
    }

    /** Makes a container VISIBLE when any of the given views is VISIBLE, otherwise GONE. */
    public static void setVisibilityFromOthers(View view, View[] others) {
        for (View other : others) {
            if (other.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
                return;
            }
        }
        view.setVisibility(View.GONE);
    }

    /**
     * Makes the group VISIBLE when it shows anything, otherwise GONE. A visible child group counts
     * only when it in turn has a visible child, so a wrapper around hidden sections is hidden too.
     */
    public static void setVisibilityFromChildren(ViewGroup viewGroup) {
        viewGroup.setVisibility(hasVisibleChild(viewGroup) ? View.VISIBLE : View.GONE);
    }

    private static boolean hasVisibleChild(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE
                    && (!(child instanceof ViewGroup) || hasVisibleChild((ViewGroup) child))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the visibility with a fade. Does nothing when the view already has it, so repeated
     * calls don't restart the fade. A view that goes away keeps being drawn by its parent until the
     * fade-out ends.
     */
    public static void fadeVisibility(View view, int visibility) {
        if (view.getVisibility() == visibility) return;
        view.startAnimation(visibility == View.VISIBLE
                ? CommonAnimations.fadeIn(300) : CommonAnimations.fadeOut(300));
        view.setVisibility(visibility);
    }

    public static int convertDpToPixels(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
