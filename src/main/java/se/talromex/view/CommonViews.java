/*
 * Builds a simple list adapter of label texts from the core client's label cache. It keeps only
 * non-blank labels whose group is valid for the given group, each text once, in cache order.
 */
package se.talromex.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import net.talromex.android.core.CoreServiceConnection;

import se.talromex.Application;
import se.talromex.core.client.entities.Label;

public class CommonViews {

    public static ArrayAdapter createLabelsAdapter(Context context, Long groupId) {
        CoreServiceConnection core = Application.getCore();
        List<String> labels = new ArrayList<>();
        // With no group id or no caches, the adapter is created over an empty list.
        if (groupId != null && core.client() != null && core.client().getGroupCache() != null && core.client().getLabelCache() != null) {
            for (Label label : core.client().getLabelCache().getLabels()) {
                // Duplicates are judged by text, so two labels with the same text but different
                // groups give one entry.
                if (label.getLabel() != null
                        && label.getLabel().trim().length() > 0
                        && !labels.contains(label.getLabel())
                        && core.client().getGroupCache().isEntityGroupValidForGroup(label.getGroupId(), groupId))
                    labels.add(label.getLabel());
            }
        }
        return new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels);
    }

}
