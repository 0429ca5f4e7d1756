/*
 * Holds a reader's mode, charging, level, book details and status, and decides from them whether
 * auto page turning may run.
 */
package com.nornenex.bookread.page;

import com.nornenex.account.UserSession;

public class ReaderState {
    public int mode = 1;
    public int charging = 0;
    public int level = 1;
    public String title;
    public String author;
    public String path;
    public String coverPath;
    public int status;

    public boolean isAutoTurnAllowed() {
        if (mode == 0) {
            return false;
        }
        // With charging 0, status must be 1 and the balance positive; any nonzero charging allows
        // it whenever mode is not 0.
        if (charging == 0  && status != 1) {
            return false;
        }

        if(charging == 0) {
            return hasBatteryPower();
        }

        return true;
    }

    private boolean hasBatteryPower() {
        if(UserSession.getBalance() > 0) {
            return true;
        }
        return false;
    }
}
