/* Stand-in for the host platform: feature roles, whose role names are their keys here. */
package com.adventnet.passtrix.role;

public class Roles {
    public static class FeatureRole {
        public final String roleName;

        private FeatureRole(String roleName) {
            this.roleName = roleName;
        }

        public static FeatureRole get(String key) {
            return new FeatureRole(key);
        }
    }
}
