package se.talromex.util;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talromex.android.common.util.WebColorUtils;

import se.talromex.common.CustomFieldType;
import se.talromex.core.client.entities.CustomField;
import se.talromex.template.form.FieldSelectView;

public class FormUtil {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+");

    /**
     * Date, time and datetime values are stored as epoch milliseconds in decimal. A missing or
     * unparsable value gives the current time, so pickers always have a date to start from.
     */
    public static Date parseDate(CustomField field) {
        if (field.getValue() != null && !field.getValue().isEmpty()) {
            try {
                return new Date(Long.parseLong(field.getValue()));
            } catch (NumberFormatException e) {
                // fall through to now
            }
        }
        return new Date();
    }

    /**
     * Evaluates the select fields one and two positions before the evaluation field (the ones whose
     * change triggers a recalculation): the result is the product of the first number in each
     * selected text. The evaluation field's typeInfo holds one line per level, "limit|text|clr colour",
     * and the first line whose limit is at least the result is appended, e.g. result 6 with the line
     * "9|Medium|clr yellow" gives "6|Medium|clr yellow". Without a level the result is the number
     * alone, and without any selected number it is null. Without a field list the stored value is
     * returned unchanged.
     */
    public static String getEvaluatedFieldValue(CustomField field, List<CustomField> allFields, LinearLayout fieldTable) {
        if (allFields == null)
            return field.getValue();
        int index = allFields.indexOf(field);
        Long result = null;
        for (int i = index - 2; i < index; i++) {
            if (i < 0 || !CustomFieldType.SELECT.name().equals(allFields.get(i).getType()))
                continue;
            Long number = firstNumber(getSelectedText(allFields.get(i), fieldTable));
            if (number != null)
                result = result == null ? number : result * number;
        }
        if (result == null)
            return null;
        if (field.getTypeInfo() != null) {
            for (String line : field.getTypeInfo().split("\n")) {
                int separator = line.indexOf('|');
                if (separator < 0)
                    continue;
                Long limit = firstNumber(line.substring(0, separator));
                if (limit != null && result <= limit)
                    return result + line.substring(separator);
            }
        }
        return Long.toString(result);
    }

    /**
     * Shows the second pipe-separated part, e.g. "3|Good|clr green" becomes "Good". A value
     * without '|' is returned unchanged.
     */
    public static String formatEvaluatedFieldValue(String value) {
        if (value != null) {
            String[] items = value.split("\\|");
            if (items.length > 1)
                value = items[1];
        }
        return value;
    }

    /**
     * Takes the colour name after "|clr ", lowercased; e.g. "3|Good|clr Green" looks up "green". A
     * null value stays white, a value without "|clr " looks up "white", and any failure in the
     * lookup gives gray.
     */
    public static int getEvaluatedFieldColor(Context context, String value) {
        int result = Color.parseColor("white");
        if (value != null) {
            try {
                String[] items = value.split("\\|clr ");
                String color = "white";
                if (items.length > 1)
                    color = items[1].toLowerCase();
                result = context.getResources().getColor(WebColorUtils.getColorByName(color));
            } catch (Exception e) {
                result = Color.parseColor("gray");
            }
        }
        return result;
    }

    /**
     * Picks black or white by the perceived brightness of the evaluation background, so text
     * stays readable also on mid-tone colours such as gray. The result is always opaque.
     */
    public static int getInvertedColor(int color) {
        int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    // The shown select button holds what the user picked; the field value is the fallback.
    private static String getSelectedText(CustomField field, LinearLayout fieldTable) {
        View view = fieldTable != null ? fieldTable.findViewWithTag(field) : null;
        if (view instanceof FieldSelectView)
            return ((FieldSelectView) view).getText().toString();
        return field.getValue();
    }

    private static Long firstNumber(String text) {
        if (text == null)
            return null;
        Matcher matcher = NUMBER.matcher(text);
        return matcher.find() ? Long.valueOf(matcher.group()) : null;
    }
}
