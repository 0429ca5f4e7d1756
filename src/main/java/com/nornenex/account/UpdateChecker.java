package com.nornenex.account;

import com.nornenex.app.webservice.WebWrapper;

/**
 * Stores the version information of an update check in VersionInfoStore.
 */
public class UpdateChecker {

    public static void applyVersionInfo(WebWrapper.UpdateVersionInfo info) { VersionInfoStore.save(info); }
}
