/*
 * Handles the negative button of the clear-all confirmation by cancelling the dialog, which leaves
 * every bookmark untouched.
 */
package com.nornenex.bookdir;

import android.view.View;

import com.nornenex.view.autolayout.ConfirmDialog;

class CancelListener implements View.OnClickListener {

    final ConfirmDialog dialog;
    final ChoiceItemClickListener choiceListener;

    CancelListener(ChoiceItemClickListener choiceListener, ConfirmDialog dialog) {
        this.choiceListener = choiceListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
    }

}
