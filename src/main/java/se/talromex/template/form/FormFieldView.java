/*
 * Base view for one form field: the constructor resolves the lowercase default-locale language and
 * the field's label in it, then calls the subclass init to inflate and wire the row. Listeners are
 * set after construction, so handlers wired in init read listener only when an event fires, and
 * skip it while it is null.
 */
package se.talromex.template.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Locale;

import se.talromex.core.client.entities.CustomField;

public abstract class FormFieldView extends FrameLayout {

    public interface OnChildClickListener {
        void onChildClick(CustomField field);
    }

    public interface OnValueChangeListener {

        void onChange(View childView, CustomField childField);
    }

    protected Context context;
    protected String label;
    protected String language;
    protected CustomField field;
    protected LayoutInflater inflater;
    protected OnValueChangeListener listener;
    protected OnChildClickListener childClickListener;
    protected View row;

    public FormFieldView(Context context, CustomField field) {
        super(context);
        this.context = context;

        inflater = LayoutInflater.from(context);

        this.field = field;
        language = Locale.getDefault().getLanguage().toLowerCase();
        label = field.getLabelForLanguage(language);

        // init runs before subclass constructor bodies and field initializers, so any state a
        // subclass assigns in its own constructor is not yet set inside init.
        init();
    }

    abstract void init();

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }


    public void setChildClickListener(OnChildClickListener childClickListener) {
        this.childClickListener = childClickListener;
    }

    public String getValue() {
        return field.getValue();
    }
}
