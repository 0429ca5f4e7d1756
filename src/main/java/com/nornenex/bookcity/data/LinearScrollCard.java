package com.nornenex.bookcity.data;

import com.tmall.wireless.tangram.MVHelper;
import com.tmall.wireless.tangram.structure.BaseCell;

import org.json.JSONObject;

import java.util.List;

/**
 * Tangram's horizontal scroll card under the type "container-scroll2". Tangram's card wraps its
 * items in one scroll cell of its own type; that cell is retyped here so that the view registered
 * for "container-scroll2", LinearScrollView2, renders it.
 */
public class LinearScrollCard extends com.tmall.wireless.tangram.structure.card.LinearScrollCard {

    public static final String TYPE = "container-scroll2";

    @Override
    public void parseWith(JSONObject data, MVHelper resolver) {
        super.parseWith(data, resolver);
        retypeScrollCell();
    }

    @Override
    public void setCells(List<BaseCell> cells) {
        super.setCells(cells);
        retypeScrollCell();
    }

    /**
     * Once the card holds items, its only cell is the scroll cell that holds them.
     */
    private void retypeScrollCell() {
        List<BaseCell> cells = getCells();
        if (cells != null) {
            for (BaseCell cell : cells) {
                cell.setStringType(TYPE);
            }
        }
    }
}
