/*
 * Static helpers that turn core entities into short display strings. Owner names become a
 * localized "me" for the signed-in user, destination times become HTML-tagged text, and vehicle
 * labels join a registration number and a name.
 */
package net.talromex.android.core;

import android.content.Context;

import java.util.Date;

import se.talromex.common.Formatting;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.AssetResource;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Vehicle;

public class CoreFormatting {

    /**
     * Returns "??" when any argument or the current user is missing. Otherwise it returns the
     * localized me string for the signed-in user's own id, or else the short name from the
     * client's user cache.
     */
    public static String userNameOrMe(Long ownerId, Context context, CoreClient coreClient) {
        if (ownerId!= null && context != null && coreClient != null && coreClient.getMe() != null) {
            if (coreClient.getMe().getId().equals(ownerId)) {
                return context.getString(net.talromex.android.lib.core.R.string.me);
            } else {
                return coreClient.getUserCache().shortName(ownerId);
            }
        } else {
            return "??";
        }
    }

    /**
     * Follows the same rules as userNameOrMe and differs only in which me resource string it
     * returns.
     */
    public static String userNameOrMe2(Long ownerId, Context context, CoreClient coreClient) {
        if (ownerId!= null && context != null && coreClient != null && coreClient.getMe() != null) {
            if (coreClient.getMe().getId().equals(ownerId)) {
                return context.getString(net.talromex.android.lib.core.R.string.me2);
            } else {
                return coreClient.getUserCache().shortName(ownerId);
            }
        } else {
            return "??";
        }
    }

    /**
     * With a planned time P, a different calculated time C and a 90-minute stop, the result is
     * "(<b>P</b>) C, " followed by stopDuration(90). When C is null or equal to P, only the bold P
     * is kept. With no planned time, C appears alone without brackets.
     */
    public static String destinationTime(Destination d) {
        String s = "";
        // <b>12:00</b> - 12:30, 2h 30 min
        if (d.getArrivalTime() != null) {
            s += "<b>" + Formatting.date(d.getArrivalTime(), new Date(), false) + "</b>";
            if (d.getCalculatedArrivalTime() != null && !d.getCalculatedArrivalTime().equals(d.getArrivalTime())) {
                s = "(" + s + ") ";
            }
        }
        if (d.getCalculatedArrivalTime() != null && !d.getCalculatedArrivalTime().equals(d.getArrivalTime())) {
            s += Formatting.date(d.getCalculatedArrivalTime(), new Date(), false);
        }
        if (d.getStopDuration() != null && d.getStopDuration() > 0) {
            s += (s.length() > 0 ? ", " : "") + stopDuration(d.getStopDuration());
        }
        return s;
    }

    private static String stopDuration(int minutes) {
        // A stop under an hour gives, for example, "45 min". Longer stops use the shared duration
        // formatter, which gets an " h" suffix only when its text has no colon.
        if (minutes < 60) {
            return minutes + " min";
        } else {
            String s = Formatting.durationMinutes(minutes);
            if (s.indexOf(':') < 0) {
                s += " h";
            }
            return s;
        }
    }

    public static String vehicleAndRegNo(Vehicle v) {
        return vehicleAndRegNo(v.getName(), v.getRegistrationNumber());
    }

    public static String vehicleAndRegNo(AssetResource a) {
        return vehicleAndRegNo(a.getAssetName(), a.getAssetNo());
    }

    /**
     * Puts the registration number first, then " - " and the name, so "ABC123" and "Truck" give
     * "ABC123 - Truck". A null number gives just "Truck", an empty name is skipped, and both
     * missing give an empty string.
     */
    private static String vehicleAndRegNo(String name, String regNo) {
        String vehicleStr = "";
        if (regNo != null) {
            vehicleStr += regNo;
        }
        if (name != null && !name.isEmpty()) {
            if (! vehicleStr.isEmpty()) {
                vehicleStr += " - ";
            }
            vehicleStr += name;
        }
        return vehicleStr;
    }
}
