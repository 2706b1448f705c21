package se.talromex.util;

import net.talromex.android.core.CoreServiceConnection;

import se.talromex.Application;

public class GroupPermissionUtil {

    /**
     * True when the current user holds the permission in at least one of their groups. Without a
     * core client the answer is false.
     */
    public static boolean hasGroupPermission(String permission) {
        CoreServiceConnection core = Application.getCore();
        return core != null && core.client() != null && core.client().hasPermissionInAnyGroup(permission);
    }

}
