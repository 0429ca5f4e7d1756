/*
 * Shows one navigation entry as a square icon above a title inside a Tangram cell. Every
 * constructor inflates the layout and sizes the icon once. Each bind then fills the title from
 * "Title", loads the icon from "Src", and makes the bound cell the view's click listener.
 */
package com.nornenex.bookcity.data;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.util.ImageUtils;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.R;

public class NavigateItemView extends CellBaseView {
    private TextView nameText;
    private ImageView coverImage;

    public NavigateItemView(Context context) {
        super(context);
        initViews();
    }

    public NavigateItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public NavigateItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.bookcity_category_item, this);
        nameText = (TextView) findViewById(R.id.category_name);
        coverImage = (ImageView) findViewById(R.id.category_img);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The icon side is one ninth of the screen width, so 1080 px gives 120 px. The height
        // copies the width so the icon stays square.
        params.width = NetworkUtil.getScreenWidth() / 9;
        params.height = params.width;
        coverImage.setLayoutParams(params);
    }

    @Override
    public void cellInited(BaseCell cell) {
        setOnClickListener(cell);
    }

    @Override
    public void postBindView(BaseCell cell) {
        String image = cell.optStringParam("Src");
        nameText.setText(cell.optStringParam("Title"));
        ImageUtils.doLoadImageUrl(coverImage, image);
        // Registering again on each bind keeps taps going to the cell this bind delivered,
        // whatever cell cellInited saw.
        setOnClickListener(cell);
    }
}
