/*
 * Operation types of the privileged process integration's audit entries.
 */
package com.calvodex.pam360;

/**
 * Operation type texts for audit entries of the privileged process integration. The value is the
 * text that the audit records, so renaming a value changes how new entries read.
 */
public class PAMAuditConstants {
    public static final String taskAuditProcessExecute = "Privileged Process Executed by Schedule";
    public static final String executedPrivilegedProcess = "Privileged Process Executed";
    public static final String sharedPrivilegedProcess = "Privileged Process Shared";
    public static final String revokedPrivilegedProcess = "Privileged Process Share Revoked";
    /**
     * performPostBridgeOperations records this type under the bridge's host name with a "(Bridge)"
     * suffix.
     */
    public static final String bridgeAdded = "Bridge Added";
    /**
     * Success and failure come as pairs, one constant for each outcome, so a failed operation is
     * audited under its own type and not under the success text.
     */
    public static final String regenerateBridgeAPIKeySuccess = "Bridge API Key Regenerated";
    public static final String regenerateBridgeAPIKeyFailure = "Bridge API Key Regeneration Failed";
    public static final String bridgeUpgradeSuccess = "Bridge Upgraded";
    public static final String bridgeUpgradeFailure = "Bridge Upgrade Failed";
    public static final String bridgeSetPrimarySuccess = "Primary Bridge Changed";
    public static final String bridgeSetPrimaryFailure = "Primary Bridge Change Failed";
    public static final String allowHostNamesSuccess = "Bridge Hostnames Allowed";
    public static final String allowHostNamesFailure = "Bridge Hostname Restriction Failed";
    /**
     * updatePAMURLInBridge records this once for each stored bridge, with the new URL as the
     * entry's extra text.
     */
    public static final String pamURLUpdated = "PAM URL Updated in Bridge";
}
