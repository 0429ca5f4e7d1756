package com.nornenex.account;

import com.nornenex.app.webservice.WebWrapper;

/**
 * The stored version information (VersionInfoStore), as the personal center reads it.
 */
public class AccountUtil {

    public static WebWrapper.UpdateVersionInfo getVersionInfo() { return VersionInfoStore.load(); }
}
