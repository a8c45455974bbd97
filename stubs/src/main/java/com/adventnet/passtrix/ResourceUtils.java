/* Stand-in for the host platform: whether a user holds the super administrator role. */
package com.adventnet.passtrix;

import com.adventnet.passtrix.role.util.PMPUserUtil;

public class ResourceUtils {
    public static boolean isSuperAdmin(Long userId) {
        return PMPUserUtil.isUserWithFeatureRole(userId, "SuperAdmin");
    }
}
