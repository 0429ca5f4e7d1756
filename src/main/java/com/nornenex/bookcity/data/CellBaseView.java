package com.nornenex.bookcity.data;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.structure.view.ITangramViewLifeCycle;

/**
 * Base of the book city's Tangram cell views. Each subclass inflates its layout into this frame and
 * fills it in postBindView; Tangram builds the views through the three constructors.
 */
public abstract class CellBaseView extends FrameLayout implements ITangramViewLifeCycle {

    public CellBaseView(Context context) {
        super(context);
    }

    public CellBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void postUnBindView(BaseCell cell) {
    }
}
