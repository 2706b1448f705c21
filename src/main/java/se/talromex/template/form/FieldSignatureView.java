/*
 * Shows a field's signature in a web view loaded from a bundled HTML page, with a button that
 * hands signing to a callback. The field value is read as JSON into a Signature and passed to the
 * page through SignActivity's bridge. Any failure while parsing or setting up leaves the signature
 * unrendered and disables the button. Because init runs inside the superclass constructor,
 * signatureClickListener is still unset there and is read only when the button is clicked.
 */
package se.talromex.template.form;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flexjson.JSONDeserializer;

import net.talromex.android.core.R;

import se.talromex.SignActivity;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Signature;

public class FieldSignatureView extends FormFieldView {

    public interface OnFieldSignatureClickListener {
        void onSignButtonClick(Signature signature, CustomField field);
    }

    private OnFieldSignatureClickListener signatureClickListener;

    public FieldSignatureView(Context context, CustomField field, OnFieldSignatureClickListener signatureClickListener) {
        super(context, field);
        this.signatureClickListener = signatureClickListener;
    }

    @Override
    void init() {
        row = inflater.inflate(R.layout.custom_field_signature_row, this, true);
        TextView textView = (TextView) row.findViewById(R.id.customFieldLabel);
        textView.setText(field.getLabelForLanguage(language));
        if (field.isRequired()) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        final WebView webview = (WebView) row.findViewById(R.id.WebView);
        final Button signButton = (Button) row.findViewById(R.id.SignButton);

        // Posted so it runs after layout, when the parent's measured width is known; the view then
        // takes that width and a third of it as height, so 900 px wide gives 300 px high.
        webview.post(new Runnable() {

            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webview.getLayoutParams();
                layoutParams.width = ((RelativeLayout) webview.getParent()).getMeasuredWidth();
                layoutParams.height = layoutParams.width / 3;
                webview.setLayoutParams(layoutParams);
            }
        });

        webview.setId(field.hashCode());
        webview.setTag(field);
        try {
            final Signature signature = field.getValue() == null ? null : new JSONDeserializer<Signature>().use(null, Signature.class).deserialize(field.getValue());
            // The second bridge argument is true only when a signature exists and its data is
            // non-empty.
            SignActivity.setupWebView(webview, new SignActivity.Bridge(signature, signature != null && signature.getData() != null && !signature.getData().isEmpty(), true), context);
            webview.loadUrl("file:///android_asset/html/sign.html");
            signButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onChange(webview, field);

                    // Passes the signature parsed during init, so a value set on the field later
                    // is not reflected here.
                    if (signatureClickListener != null)
                        signatureClickListener.onSignButtonClick(signature, field);
                }
            });
        } catch (Throwable e) {
            Log.e("CDN.customField", "Failed to render signature webview", e);
            signButton.setEnabled(false);
        }
    }
}
