package com.nornenex.account;

import com.nornenex.app.webservice.WebWrapper;

/**
 * The stored version information (VersionInfoStore), as the app updater reads it.
 */
public class VersionInfoProvider {

    public static WebWrapper.UpdateVersionInfo getUpdateVersionInfo() { return VersionInfoStore.load(); }
}
