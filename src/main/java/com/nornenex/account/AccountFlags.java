package com.nornenex.account;

/**
 * Flags the web view reads; every member reads or writes GlobalSettings.
 */
public class AccountFlags {

    /** The xxsyinvite header value; null when none has been saved. */
    public static String getInviteCode() { return GlobalSettings.getShareInvite(); }

    /** True until cleared, so a failed page load is retried once. */
    public static boolean isRetryPending() { return GlobalSettings.isRetryPending(); }
    public static void setRetryPending(boolean pending) { GlobalSettings.setRetryPending(pending); }
}
