/*
 * Gives each contact edit view its own activity request code, starting at 100 and counting upward,
 * and sends activity results back to the view registered under that code. The map is static, so
 * all helper instances share the codes until it is reset.
 */
package se.talromex.helper;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import se.talromex.view.ContactEditView;

public class ContactEditViewHelper {
    private static final int REQUEST_CONTACTS_MIN = 100;
    private static final SparseArray<ContactEditView> mapContactEditRequestCode = new SparseArray<>();

    public void setContactRequestCodeForView(Activity activity, ContactEditView view) {
        int requestCode = getNextContactRequestCode();
        mapContactEditRequestCode.put(requestCode, view);
        view.setActivityAndContactsRequestCode(activity, requestCode);
    }

    private int getNextContactRequestCode() {
        final SparseArray<ContactEditView> map = mapContactEditRequestCode;
        int size = map.size();
        if (size == 0) {
            return REQUEST_CONTACTS_MIN;
        } else {
            // SparseArray keeps its keys sorted, so the last key is the largest; with 100 and 101
            // registered, the next code is 102.
            return map.keyAt(size - 1) + 1;
        }
    }

    public boolean isContactRequestCode(int requestCode) {
        final SparseArray<ContactEditView> map = mapContactEditRequestCode;
        int size = map.size();
        return size > 0 && (requestCode >= REQUEST_CONTACTS_MIN && requestCode <= map.keyAt(size - 1));
    }

    public void bindingContactResultToView(int requestCode, int resultCode, Intent data) {
        ContactEditView view = mapContactEditRequestCode.get(requestCode);
        view.onActivityResult(requestCode, resultCode, data);
        view.commit();
    }

    public void resetMapContactEditRequestCode() {
        // After clearing, numbering starts again at 100.
        mapContactEditRequestCode.clear();
    }
}
