/*
 * Builds the bar at the top of the login pages, with a back icon and a title. The constructor
 * inflates the layout into this view, then reads a title and a back-icon resource from the XML
 * attributes. Taps on the back area go to one listener, which a host registers with setOnClick.
 */
package com.nornenex.login;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.account.Logger;
import com.nornenex.account.R;

public class LoginHeader extends LinearLayout implements View.OnClickListener {
	private static final Logger.LogConfig headerLogger = new Logger.LogConfig() {
		@Override
		public String tag() {
			return LoginHeader.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};

	private Context context;

	private ImageView backImage;
	private View backView;
	private TextView titleView;
	private String titleText;
	private int backImageResId;

	/**
	 * Null until setOnClick is called; while it is null, back taps are dropped.
	 */
	private OnClickListener clickListener;

	public LoginHeader(Context context) {
		this(context, null);
	}

	public LoginHeader(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoginHeader(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		// Attaching to this with attachToRoot true makes the inflated views children of the
		// header, so the findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.login_header, this, true);

		backImage = (ImageView) findViewById(R.id.login_back_img);
		backView = findViewById(R.id.login_back_view);
		titleView = (TextView) findViewById(R.id.login_title);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.loginHeader);
		if (typedArray != null) {
			// Index 1 of the styleable is read as the title and index 0 as the back icon; -1 marks
			// an icon not given in XML, which selects the default drawable below.
			titleText = typedArray.getString(1);
			backImageResId = typedArray.getResourceId(0, -1);
			typedArray.recycle();
		}

		titleView.setText(TextUtils.isEmpty(titleText) ? context
				.getString(R.string.app_name) : titleText);
		if (backImageResId == -1) {
			backImage.setImageResource(R.drawable.login_back);
		} else {
			backImage.setImageResource(backImageResId);
		}

		// The back view and the icon both go through onClick, so the listener tells them apart by
		// view id.
		backView.setOnClickListener(this);
		backImage.setOnClickListener(this);
	}

	public void setOnClick(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(View view) {
		if (null != clickListener) {
			clickListener.onClick(view);
		}
	}

	/**
	 * An empty or null title shows the app name, the same fallback the constructor uses.
	 */
	public void setTitle(String title) {
		titleView.setText(TextUtils.isEmpty(title) ? context
				.getString(R.string.app_name) : title);
	}
}
