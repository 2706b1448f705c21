/*
 * Renders label names into a TextView as bold HTML runs, each colored by the type its matching
 * entry has in the client's label cache. The view is hidden when there are no labels.
 */
package net.talromex.android.core;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Label;

public class LabelsView {

    /**
     * Renders labels and styles them with bootstrap label styles.
     *
     * @param labels    List of label strings
     * @param label     Text view to render the labels in
     */
    public static void renderLabels(final List<String> labels, final TextView label, CoreClient client) {
        if (labels != null && !labels.isEmpty() ) {
            label.setVisibility(View.VISIBLE);
            String text = "";
            for (final String labelName : labels) {
                // Names are HTML-escaped before being placed in markup, and a trailing space
                // separates the labels.
                text += "<b><font color=\""+colorForLabel(labelName, client)+"\">"+TextUtils.htmlEncode(labelName)+"</font></b> ";
            }
            label.setText(Html.fromHtml(text));
        } else {
            label.setVisibility(View.GONE);
        }
    }

    /**
     * The first cached label with the same name decides the color: five known types map to fixed
     * colors and any other type to "#777777". No match, no client or no cache gives "#aaaaaa".
     */
    private static String colorForLabel( final String labelName, CoreClient mCoreClient){
        if(mCoreClient != null && mCoreClient.getLabelCache() != null){
            List<Label> list = mCoreClient.getLabelCache().getLabels();
            for(Label l : list){
                if(labelName.equals(l.getLabel())){
                    if ("success".equals(l.getType())) { return "#468847" ;}
                    if ("important".equals(l.getType())) { return "#b94a48" ;}
                    if ("warning".equals(l.getType())) { return "#f89406" ;}
                    if ("info".equals(l.getType())) { return "#3a87ad" ;}
                    if ("inverse".equals(l.getType())) { return "#000000" ;}
                    return "#777777" ;
                }
            }
        }
        return "#aaaaaa";
    }
}
