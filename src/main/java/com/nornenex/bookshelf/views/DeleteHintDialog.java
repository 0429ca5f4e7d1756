/*
 * Confirmation dialog for deleting the selected books of one FavShelfView. It stores its two
 * buttons in that view's private fields through the view's static accessors, and only the OK
 * button starts the deletion.
 */
package com.nornenex.bookshelf.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.view.autolayout.BaseDialog;

class DeleteHintDialog extends BaseDialog {

	final FavShelfView favShelfView;
	
    DeleteHintDialog(FavShelfView favShelfView, Context context) {
        super(context);
		this.favShelfView = favShelfView;
    }
    
    @Override
    protected View createContentView() {
        return View.inflate(favShelfView.activity, R.layout.book_delete_hint_dialog,
                null);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FavShelfView.setDeleteOkButton(favShelfView, (TextView) findViewById(R.id.delete_ok));
        FavShelfView.setDeleteCancelButton(favShelfView, (TextView) findViewById(R.id.delete_no));
        // The dialog is cancelled before deleteSelectedBooks runs, so it is already closed when
        // that method checks the network and starts its worker thread.
        FavShelfView.getDeleteOkButton(favShelfView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                favShelfView.deleteSelectedBooks();
            }
        });
        FavShelfView.getDeleteCancelButton(favShelfView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

    }
}
