package com.nornenex.account;

import com.nornenex.app.webservice.Entity;

/**
 * The user found during password recovery, under the names the find-password screens use; every
 * member goes to FindPasswordStore.
 */
public class BookDbHelper {

    public static void saveUser(Entity.FindPasswordUser user) { FindPasswordStore.save(user); }

    /** Never null; an empty Uid means nothing is stored. */
    public static Entity.FindPasswordUser getFindPasswordUser() { return FindPasswordStore.load(); }

    public static void clearFindPasswordUser() { FindPasswordStore.clear(); }
}
