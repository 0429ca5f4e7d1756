/*
 * Shows a full-screen guide and closes when either dismiss button is tapped. The intent extra
 * "guide" selects the variant: for 3 it hides the first button, shows the second and puts a
 * decoded image in the guide view. Analytics page and session tracking starts in onResume and ends
 * in onPause. onDestroy recycles the decoded bitmap.
 */
package com.nornenex.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.nornenex.account.R;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.account.NetworkUtil;

public class XXSYGuideActivity extends Activity implements OnClickListener{
    private int guideType;
    private ImageView iseeButton;
    private ImageView iseeButton2;
    private ImageView guideImage;
    /**
     * Held only so onDestroy can recycle it; it stays null unless guideType is 3.
     */
    private Bitmap guideBitmap = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        // Defaults to 0 when the extra is absent, which keeps the layout's own image and first
        // button.
        guideType=getIntent().getIntExtra("guide", 0);
        guideImage = (ImageView) findViewById(R.id.guide);
        iseeButton = (ImageView) findViewById(R.id.isee);
        iseeButton2 = (ImageView) findViewById(R.id.isee2);
        iseeButton.setOnClickListener(this);
        iseeButton2.setOnClickListener(this);
        if (guideType == 3) {
            iseeButton.setVisibility(View.GONE);
            iseeButton2.setVisibility(View.VISIBLE);
            guideBitmap = NetworkUtil.decodeBitmap(R.drawable.guide_pc_night);
            guideImage.setImageBitmap(guideBitmap);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.isee:
            finish();
            break;
        case R.id.isee2:
            finish();
            break;
        default:
            break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        UmengAnalytics.onPageStart(this);
        UmengAnalytics.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        UmengAnalytics.onPageEnd(this);
        UmengAnalytics.onPause(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the bitmap's pixel memory as soon as the screen is destroyed; the null
        // check covers every variant other than 3.
        if(guideBitmap != null){
            guideBitmap.recycle();
            guideBitmap = null;
        }
    }
}
