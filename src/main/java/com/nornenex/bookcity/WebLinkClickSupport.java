package com.nornenex.bookcity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.support.SimpleClickSupport;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.account.ActivityTransition;

public class WebLinkClickSupport extends SimpleClickSupport{
    public WebLinkClickSupport() {
        super();
        setOptimizedMode(true);
    }
    @Override
    public void defaultClick(View targetView, BaseCell cell, int eventType) {
        super.defaultClick(targetView, cell, eventType);
        // Prefer the cell's info URL, fall back to its plain link
        String url = cell.optStringParam("InfoUrl");
        // An empty InfoUrl counts as absent, so Href is used then too.
        if(url == null || url.length() == 0){
            url = cell.optStringParam("Href");
        }
        // With neither parameter set, the click does nothing beyond the default handling above.
        if(url != null && url.length()>0){
            Intent intent = new Intent();
            intent.setClass(targetView.getContext(), WebEmptyContainerActivity.class);
            intent.putExtra("web_activity_url", url);
            intent.putExtra("use_txt_close", true);
            intent.putExtra("web_is_set_title", true);
            intent.putExtra("refreshEnable",true);
            targetView.getContext().startActivity(intent);
            // Runs after startActivity and only plays the opening transition; this screen stays.
            // The view's context must be an Activity, or the cast throws ClassCastException.
            ActivityTransition.closeActivity((Activity) targetView.getContext());
        }
    }
}
