/*
 * Draws a reader page's overlays and backgrounds onto Android canvases: the chapter header, the
 * pay and coupon buttons with their discount tag and badges, a countdown row, loading text,
 * centred title lines, a promotion line and body text placed one character at a time.
 * layoutButtons builds the button rects from the page size and stores them in the current
 * PageElement's rect map, where drawButton reads them back; drawPayButton also stores the button
 * text there so a pressed-state redraw can repeat it. All these steps share one textPaint and
 * restyle it, setting colour, style or size before drawing, and some restore size and bold
 * afterwards. The background bitmap sits behind a SoftReference and is decoded again whenever it
 * is gone or recycled, while decodeBackground also replaces the shared tiling shader. Page size,
 * paddings and theme values come from the RenderListener given at construction.
 */
package com.nornenex.bookread.paint;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.text.TextUtils;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.ReaderState;
import com.nornenex.bookread.page.PageController;
import com.nornenex.bookread.page.model.PayItem;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.page.DrawMode;
import com.nornenex.bookread.page.DrawMode.DrawType;
import com.nornenex.bookread.page.PageTextPaint;
import com.nornenex.bookread.view.PageTurnMode;
import com.nornenex.account.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PageRenderer {

	protected static final Logger.LogConfig log = new Logger.LogConfig() {

		@Override
		public String tag() {
			return PageRenderer.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};
	/**
	 * Button and countdown-box sizes in pixels, all read from dimension resources in
	 * loadResources.
	 */
	private int buttonHeight;
	private int buttonDistance;
	private int sideButtonDistance;
	private int timeBgWidth;
	private int timeBgHeight;
	private int timeSpace;

	private Bitmap pageBitmap = null;
	/**
	 * One canvas reused for bitmap targets: renderElement and drawElements(Bitmap, List) retarget
	 * it with setBitmap, and drawPromotion and the item-drawing methods paint into whichever
	 * bitmap was set last.
	 */
	private Canvas bitmapCanvas = new Canvas();

	private Context context;

	/**
	 * Draw type of the element last passed to drawElements or commitElements; drawTopBarElements
	 * checks this field rather than the element it is given.
	 */
	private DrawMode.DrawType drawType;

	/**
	 * Distance by which the discount badge and coupon icon stick out past the top-right corner of
	 * their button, both up and to the right.
	 */
	private int screenX;

	private Paint bgPaint;
	private Paint accentPaint;

	/**
	 * Shared by nearly every draw step, so its style, colour and size at any moment depend on the
	 * step that ran last.
	 */
	private PageTextPaint textPaint = new PageTextPaint();
	/**
	 * Used only for the chapter title in the header.
	 */
	private PageTextPaint titlePaint = new PageTextPaint();

	/**
	 * Filled by computeFontMetrics and zero until it runs; fontHeight is rounded up to a whole
	 * pixel.
	 */
	private float ascent;
	private float fontHeight;
	private float descent;

	/**
	 * The same metrics taken at 1.2 times the text size with fake bold on, the style
	 * drawUnderlinedItem draws with.
	 */
	private float boldAscent;
	private float boldFontHeight;
	private float boldDescent;

	/**
	 * Corner radius of the rounded button borders; strokeWidth is the border width and also pads
	 * the clip rect when a button is redrawn.
	 */
	private int buttonRadian;
	private float strokeWidth;

	/**
	 * The collector may clear this reference, so readers check get() for null and decode again.
	 */
	private SoftReference<Bitmap> backgroundRef;
	/**
	 * Replaced on each successful decodeBackground, so it follows the bitmap decoded most
	 * recently, which may not be the one held in backgroundRef.
	 */
	private BitmapShader backgroundShader;

	private RenderListener listener;
	private PageController pageController;
	/**
	 * Index into DrawMode's button colour arrays; -1 until the constructor calls
	 * setBackgroundIndex.
	 */
	private int backgroundIndex = -1;

	/**
	 * Paints the countdown separators and the box icons in bold at the listener's countdown size.
	 */
	private Paint countdownPaint = new Paint();

	/**
	 * Width of the three-dot ellipsis in title style, measured on the first header draw; 0 means
	 * not yet measured.
	 */
	private int ellipsisWidth = 0;
	/**
	 * Null until layoutButtons runs, which the constructor does through loadResources.
	 */
	private RectF payButtonRect = null;
	private RectF couponButtonRect = null;

	/**
	 * Loaded lazily on first use and kept for the renderer's lifetime.
	 */
	private Bitmap preferentialLogo;
	private Bitmap couponLogo;

	/**
	 * Order matters: loadResources reads the listener's mode and page size and writes button rects
	 * into the controller's current element, so both must be usable here. setBackgroundIndex then
	 * recycles the bitmap loadResources decoded, if it is still reachable, and decodes the
	 * background for the same mode again.
	 */
	public PageRenderer(Context context, PageController pageController,
						RenderListener listener) {
		this.context = context;
		this.listener = listener;
		this.pageController = pageController;
		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		accentPaint
				.setColor(this.context.getResources().getColor(R.color.common_green));
		loadResources();
		setBackgroundIndex(listener.getCurrentMode());
	}

	/**
	 * After this backgroundRef is null, so bitmap themes draw nothing in drawBackground(Canvas)
	 * until setBackgroundIndex or changeBackground decodes a background again.
	 */
	public void release() {
		if (textPaint != null) {
			textPaint.release();
		}

		if (titlePaint != null) {
			titlePaint.release();
		}

		releaseBitmaps();
	}

	private void loadResources() {
		Resources res = context.getResources();
		screenX = res.getDimensionPixelSize(R.dimen.screen_x);
		buttonHeight = res.getDimensionPixelSize(R.dimen.page_pay_button_height);
		buttonDistance = res.getDimensionPixelSize(R.dimen.button_distance);
		sideButtonDistance = res.getDimensionPixelSize(R.dimen.from_left_right_button_distance);
		timeBgWidth = res.getDimensionPixelSize(R.dimen.time_bg_w);
		timeBgHeight = res.getDimensionPixelSize(R.dimen.time_bg_h);
		timeSpace = res.getDimensionPixelSize(R.dimen.time_space);
		buttonRadian = res.getDimensionPixelSize(R.dimen.button_radian);
		strokeWidth = res.getDimensionPixelSize(R.dimen.line_height_one);

		// BG_VALUES is indexed by the listener's mode, so that mode must be a valid index into the
		// array.
		backgroundRef = new SoftReference<>(decodeBackground(context.getResources(),
				DrawMode.BG_VALUES[listener.getCurrentMode()]));

		// Height is passed first here, matching layoutButtons' parameter order.
		layoutButtons(listener.getPageHeight(),listener.getPageWidth());
	}
	/**
	 * New RectF objects are made on each call, so rects stored earlier in other elements, or
	 * returned earlier by getPayButtonRect, keep their old values.
	 */
	public void layoutButtons(int height,int width){
		// Integer division runs before the doubling: height 1000 and button height 100 give 900 /
		// 3 = 300, then 600 as the pay button's top, so the button starts two thirds of the way
		// down the free space.
		int buttonTop = (height - buttonHeight) / 3 * 2;
		payButtonRect = new RectF();
		payButtonRect.left = sideButtonDistance;
		payButtonRect.top = buttonTop;
		payButtonRect.right = width - sideButtonDistance;
		payButtonRect.bottom = buttonTop + buttonHeight;

		// The coupon button sits directly under the pay button, buttonDistance below its bottom
		// edge, with the same left and right insets.
		buttonTop = (height - buttonHeight) / 3 * 2 + buttonHeight + buttonDistance;
		couponButtonRect = new RectF();
		couponButtonRect.left = sideButtonDistance;
		couponButtonRect.top = buttonTop;
		couponButtonRect.right = width - sideButtonDistance;
		couponButtonRect.bottom = buttonTop + buttonHeight;

		// The rects are stored on the current element under the same keys as PageElement's
		// PAY_BUTTON_KEY and COUPON_BUTTON_KEY, which drawButton reads back.
		PageElement element = pageController.getCurrentElement();
		element.putRect("coupon_button_key", couponButtonRect);
		element.putRect("pay_button_key", payButtonRect);
	}
	/**
	 * The old bitmap is recycled only if the soft reference still holds it; index must be valid
	 * for both BG_VALUES and the colour arrays that getButtonColor reads.
	 */
	public void setBackgroundIndex(int index) {
		backgroundIndex = index;
		if (backgroundRef != null) {
			Bitmap oldBitmap = backgroundRef.get();
			if (oldBitmap != null) {
				oldBitmap.recycle();
				backgroundRef.clear();
				backgroundRef = null;
			}
		}

		backgroundRef = new SoftReference<>(decodeBackground(context.getResources(),
				DrawMode.BG_VALUES[index]));
	}

	/**
	 * A null or recycled target, or a released textPaint, makes this a silent no-op.
	 */
	public void renderElement(Bitmap pageBitmap, PageElement pageElement) {
		if (pageBitmap == null || pageBitmap.isRecycled() || textPaint == null) {
			return;
		}

		// Retargets the shared canvas, so later calls that draw through bitmapCanvas paint into
		// this bitmap too.
		bitmapCanvas.setBitmap(pageBitmap);

		Logger.debug(log, "renderPageElements--->draw type: "
				+ pageElement.getDrawType() + ", "
				+ pageBitmap.getHeight() + ", "
				+ bitmapCanvas.getHeight());

		drawElements(bitmapCanvas, pageElement);
	}

	/**
	 * Draws the element's overlays straight onto a canvas; ReadView uses it in scroll mode, where
	 * the overlays stay fixed over the scrolling pages. An element with no draw type yet draws
	 * nothing.
	 */
	public void drawElements(Canvas canvas, PageElement pageElement) {
		if (pageElement == null || pageElement.getDrawType() == null || textPaint == null) {
			return;
		}
		// Stored because drawTopBarElements decides on the field, not on the element it receives.
		this.drawType = pageElement.getDrawType();

		// DRAW_PAGE_TYPE draws only the header; the pay-request and error types add the full
		// button stack; the countdown types add the countdown stack; loading and coupon types skip
		// the header; any other type draws nothing.
		switch (drawType) {
			case DRAW_PAGE_TYPE:
				drawPayIfNeeded(canvas, pageElement);
				break;
			case CHANGE_SOURCE_TYPE:
			case CHANGE_SOURCE_AND_READ_TYPE:
			case REQUEST_PAY_INFO_TYPE:
			case NO_BACKGROUND_TYPE:
			case RESET_BOOK_STATE_TYPE:
			case REQUEST_AGAIN_TYPE:
			case REQUEST_AGAIN_SOURCE_TYPE:
			case ONLINE_LOGO_TYPE:
			case DESTROY_ONLINE_ARGS_TYPE:
				drawPayIfNeeded(canvas, pageElement);
				drawButton(canvas, pageElement);
				break;
			case DRAW_COUNT_DOWN_TYPE:
			case COUNT_DOWN_AND_UPDATE:
				drawPayIfNeeded(canvas, pageElement);
				drawCountdownButton(canvas, pageElement);
				break;
			case DRAW_LOADING_TYPE:
				drawLoading(canvas, pageElement);
				break;
			case DRAW_COUPON_BUY_TYPE:
				drawCouponButton(canvas, pageElement);
				break;
			default:
				break;
		}
	}

	/**
	 * Measures at 1.2 times the current size, the bold scale computeFontMetrics uses, then
	 * restores the size; fake bold is not switched on here. widths needs at least one slot per
	 * character, and the return value is how many widths getTextWidths wrote.
	 */
	public int measureBoldWidth(String text, float[] widths) {
		textPaint.useTextStyle();
		float size = textPaint.getTextSize();
		textPaint.setTextSize(1.2f * size);
		int width = textPaint.getTextWidths(text, widths);
		textPaint.setTextSize(size);
		return width;
	}

	public int measureWidth(String text, float[] widths) {
		textPaint.useTextStyle();
		return textPaint.getTextWidths(text, widths);
	}

	public float getDescent(boolean bold) {
		return bold ? boldDescent : descent;
	}

	public float getAscent(boolean bold) {
		return bold ? boldAscent : ascent;
	}

	public float getFontHeight() {
		return fontHeight;
	}

	public float getBoldFontHeight() {
		return boldFontHeight;
	}

	/**
	 * ascent is negative and top lies above it, so fontHeight = ceil(descent - top); for example
	 * top -30.2 and descent 7.5 give 37.7, stored as 38. The bold pass enlarges the paint and
	 * turns fake bold on, then both are put back.
	 */
	public void computeFontMetrics() {
		textPaint.useTextStyle();
		Paint.FontMetrics fm = textPaint.getFontMetrics();

		ascent = fm.ascent;
		descent = fm.descent;
		// Measures from the top of the tallest glyph, not from ascent, so the line height includes
		// the font's extra room above.
		fontHeight = (int) Math.ceil(fm.descent - fm.top);

		float size = textPaint.getTextSize();
		textPaint.setTextSize(1.2f * size);
		textPaint.setFakeBoldText(true);
		fm = textPaint.getFontMetrics();
		boldAscent = fm.ascent;
		boldDescent = fm.descent;
		boldFontHeight = (int) Math.ceil(fm.descent - fm.top);

		textPaint.setFakeBoldText(false);
		textPaint.setTextSize(size);
	}

	/**
	 * Body items are drawn per character at their stored positions, titled items in the larger
	 * bold style, and the promotion line goes under the last item.
	 */
	public void drawElements(Bitmap bitmap, List<PayItem> elements) {
		if (bitmap == null || bitmap.isRecycled() || textPaint == null) {
			return;
		}

		bitmapCanvas.setBitmap(bitmap);
		// With no items the promotion still draws, at a default height three line heights below
		// the text top.
		if (elements == null || elements.isEmpty()) {
			drawPromotion((PayItem)null);
			return;
		}
		textPaint.useTextStyle();
		for (PayItem e : elements) {
			if (e.titled) {
				drawUnderlinedItem(e);
				continue;
			}
			drawItemText(e);
		}
		// The last item in list order decides where the promotion goes, so the list is expected in
		// top-to-bottom order.
		drawPromotion(elements.get(elements.size() - 1));
	}

	/**
	 * Needs a ready controller and a reader state whose coverPath and title are both non-empty;
	 * coverPath is the text drawn. The icon is picked by whether charging is 0, and the area
	 * covered is stored as the hyperlink rect on the current element.
	 */
	private void drawPromotion(PayItem item) {
		if(!pageController.isReady()){
			return;
		}
		ReaderState readerState = pageController.getReaderState();
		if(readerState == null){
			return;
		}
		// Any missing field makes the method return before anything is drawn and before a
		// hyperlink rect is stored.
		if (readerState.coverPath == null || readerState.coverPath.length() <= 0 ||
				readerState.title == null || readerState.title.length() <= 0) {
			return;
		}

		String text = readerState.coverPath;
		Bitmap drawable = null;
		if ((readerState.charging == 0)) {
			drawable = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.read_yuepiao)).getBitmap();
		} else {
			drawable = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.huodong)).getBitmap();
		}
		textPaint.useButtonStyle();
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float size = textPaint.getTextSize();

		// Estimates the width as if every character were a square of the text size: 20 characters
		// at 40 px plus a 60 px icon give 860, and on a 1080 px page space is 1080 - 860 - 80 =
		// 140, so textX = 70 + 40 = 110.
		float textWidth = text.length() * size + drawable.getWidth();
		float space = listener.getPageWidth() - textWidth - size * 2;

		float textY;

		List<String> textss = null;
		float textX = 0;
		// Negative space means the one-line estimate does not fit, so the text is wrapped and
		// starts one text size from the left edge.
		if (space < 0) {
			textss = wrapText(text, drawable.getWidth());
			textX = size;
		} else {
			textX = space / 2 + size;
		}
		float drawableY = 0;
		if (item != null) {
			// bounds[1] is the y of the item's first character, since positions are x,y pairs; the
			// promotion starts twice the item's gap below it.
			drawableY = item.getBounds()[1] + item.gap * 2;
		} else {
			drawableY = listener.getLineHeight() * 3 + listener.getTopOffset();
		}

		float textDrawableX = drawable.getWidth() + textX;
		textY = drawableY + size;

		// When the icon is taller than the text line, the baseline moves down by half the
		// difference so the text centres on the icon.
		float difference = drawable.getHeight() - size - fm.descent;
		if (difference > 0) {

			textY += difference / 2f;
		}
		bitmapCanvas.drawBitmap(drawable, textX, drawableY, null);
		if (textss != null) {
			for (String textZQ : textss) {

				bitmapCanvas.drawText(textZQ, textDrawableX, textY, textPaint);
				textY = (float) (textY + size * 1.5);

			}
			// Lines are 1.5 text sizes apart; this undoes the step added after the last line,
			// leaving textY on the last baseline, which the hyperlink rect uses as its bottom.
			textY = (float) (textY - size * 1.5);
		} else {
			bitmapCanvas.drawText(text, textDrawableX, textY, textPaint);
		}

		// The tap area covers the full page width from the icon's top to the last baseline.
		RectF rectF = new RectF();
		rectF.left = 0;
		rectF.top = drawableY;
		rectF.right = listener.getPageWidth();
		rectF.bottom = textY;
		pageController.getCurrentElement().putRect(PageElement.HYPER_LINK_KEY, rectF);
	}

	// Splits the text into lines that fit beside the icon
	private List<String> wrapText(String text, int iconWidth) {
		// Greedy split: a line ends before the character whose width makes it reach maxWidth, and
		// that character starts the next line. If the very first character alone reaches the
		// limit, the first line is empty.
		List<String> lines = new ArrayList<>();
		int length = text.length();
		float[] widths = new float[length];
		textPaint.getTextWidths(text, widths);
		float maxWidth = listener.getPageWidth() - iconWidth - textPaint.getTextSize() * 2;
		int start = 0;
		float lineWidth = 0;
		for (int i = 0; i < length; i++) {
			lineWidth += widths[i];
			// maxWidth matches the space test in drawPromotion, page width minus icon minus two
			// text sizes, so wrapped lines stay inside the same margins.
			if (lineWidth >= maxWidth) {
				lines.add(text.substring(start, i));
				start = i;
				lineWidth = widths[i];
			}
		}
		if (start < length) {
			lines.add(text.substring(start));
		}
		return lines;
	}

	/**
	 * Anything thrown while drawing, such as a bounds array too short for the text, is printed and
	 * this item is skipped.
	 */
	private void drawItemText(PayItem item) {
		try {
			drawStringChars(bitmapCanvas, item.text, item.getBounds(), textPaint);
		}catch (Throwable e){
			e.printStackTrace();
		}
	}

	/**
	 * Draws at 1.2 times the size with fake bold, the same style the bold metrics describe; the
	 * finally block resets bold and size even when drawing throws.
	 */
	private void drawUnderlinedItem(PayItem item) {
		float size = textPaint.getTextSize();
		try {
		textPaint.setTextSize(1.2f * size);
		textPaint.setFakeBoldText(true);
		this.drawStringChars(bitmapCanvas, item.text, item.getBounds(), textPaint);
		if (item.underlined) {
			float xfermode = textPaint.getStrokeWidth();
			// boldAscent is negative, so the underline sits a third of the bold line height below
			// the first character's baseline, spanning the text area between the paddings.
			float y = item.getBounds()[1] + (boldDescent - boldAscent) / 3;
			textPaint.setStrokeWidth(2.6f);
			bitmapCanvas.drawLine(listener.getPaddingLeft(), y,
					listener.getPageWidth() - listener.getPaddingRight(), y, textPaint);
			textPaint.setStrokeWidth(xfermode);
		}

		}catch (Throwable e){
			e.printStackTrace();
		} finally {
			textPaint.setFakeBoldText(false);
			textPaint.setTextSize(size);
		}
	}

	private void drawStringChars(@NonNull Canvas canvas, @NonNull String text, @NonNull @Size(
			multiple = 2L
	) float[] positions, @NonNull Paint paint) {
		this.drawChars(canvas, text.toCharArray(), 0, text.length(), positions, paint);
	}

	/**
	 * Draws characters one at a time at their own positions: character i uses positions[2i] as x
	 * and positions[2i+1] as y, so three characters read positions 0 to 5. A range outside chars
	 * or a positions array shorter than 2 * count throws IndexOutOfBoundsException before anything
	 * is drawn.
	 */
	private void drawChars(@NonNull Canvas canvas, @NonNull char[] chars, int index, int count, @NonNull @Size(
			multiple = 2L
	) float[] positions, @NonNull Paint paint) {
		if (index >= 0 && index + count <= chars.length) {
			if (count * 2 > positions.length) {
				throw new IndexOutOfBoundsException();
			} else {
				for(int i = 0; i < count; ++i) {
					canvas.drawText(chars, index + i, 1, positions[i * 2], positions[i * 2 + 1], paint);
				}
			}
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * Reads the raw resource through the application context rather than the renderer's; any
	 * throwable, including running out of memory, gives null.
	 */
	public Bitmap loadBitmap(int resId) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 stores no alpha channel and uses two bytes per pixel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			InputStream in = AppManager.getContext().getResources().openRawResource(resId);
			try {
				return BitmapFactory.decodeStream(in, null,
						options);
			} finally {
				closeQuietly(in);
			}
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Close failures are swallowed because the decode result is already in hand.
	 */
	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException ignored) {
		}
	}

	public void onStart() {

	}

	public void onStop() {
	}

	/**
	 * Header and read-percent report are skipped in scroll mode and when the title is hidden.
	 */
	private void drawPayIfNeeded(Canvas canvas, PageElement element) {
		if (PageTurnMode.fromIndex(listener.getPageMode()) != PageTurnMode.MODE_SCROLL
				&& listener.isTitleVisible()) {
			drawTopBarElements(canvas, element);
			reportReadPercent(element);
		}
	}

	/**
	 * Builds the stack upward from the pay button: each step takes the y of the row below and
	 * returns the y for the next row above, ending with the title lines. The countdown row is
	 * added only for DRAW_COUNT_DOWN_TYPE.
	 */
	private void drawButton(Canvas canvas, PageElement element) {
		canvas.save();
		int top = drawPayButton(canvas, element);
		Logger.info(log, "drawButton------->1111111111--->" + element.getDrawType());
		if (isCountDown(element)) {
			Logger.info(log, "drawButton------->222222222222222");
			top = drawCountdownTime(canvas, top, element);
		}
		// drawLabelLine runs first and returns the top that the title lines are placed above.
		drawTitleLines(canvas, drawLabelLine(canvas, top, element), element.getTitle());
		try {
			// Canvas throws IllegalStateException when restore finds nothing saved; that is
			// printed and ignored.
			canvas.restore();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same upward stack as drawButton, without saving and restoring the canvas.
	 */
	private void drawCountdownButton(Canvas canvas, PageElement element) {
		int top = drawPayButton(canvas, element);
		if (isCountDown(element)) {
			top = drawCountdownTime(canvas, top, element);
		}
		drawTitleLines(canvas, drawLabelLine(canvas, top, element), element.getTitle());
	}

	/**
	 * Places the loading text shift pixels above the row where the pay button's top would be, then
	 * the title one line spacing above it.
	 */
	private void drawLoading(Canvas canvas, PageElement element) {
		Resources res = context.getResources();
		int h = res.getDimensionPixelSize(R.dimen.page_pay_button_height);
		int shift = context.getResources().getDimensionPixelSize(R.dimen.page_pay_tip_margin_bottom_loading);
		textPaint.useLoadingStyle();
		String loading = context.getResources().getString(R.string.loading);
		textPaint.useTipStyle();
		// Same two-thirds formula as layoutButtons, so the loading text lines up with where the
		// pay button would sit.
		int top = (listener.getPageHeight() - h) / 3 * 2;
		int left = (int) (listener.getPageWidth() - textPaint.measureText(loading)) / 2;
		int y = top - shift;
		canvas.drawText(loading, left, y, textPaint);
		// Switches to the default style before reading the size, so the gap above uses the default
		// style's line spacing.
		textPaint.useDefaultStyle();
		drawTitleLines(canvas, y - DensityUtil.getLineSpacing(textPaint.getTextSize()),
				element.getTitle());
	}

	/**
	 * true picks the pressed colour; both arrays are indexed by backgroundIndex, so it must be a
	 * valid index.
	 */
	private int getButtonColor(boolean flag) {
		return flag ? DrawMode.SELECTED_COLORS[backgroundIndex]
				: DrawMode.NORMAL_COLORS[backgroundIndex];
	}

	/**
	 * Redraws one button, looked up by key, in normal or pressed state. The clip, padded by the
	 * stroke width, is cleared to transparent and the page background repainted there (except in
	 * scroll mode), wiping the old button before the border, badge and icon go back on. The stored
	 * text is then drawn centred after restore.
	 */
	public void drawButton(Canvas canvas, boolean flag, String key, PageElement element) {
		RectF rectF = element.getRect(key);
		if (rectF != null) {
			canvas.save();
			// Padding by strokeWidth keeps the outer half of the border inside the cleared area.
			canvas.clipRect(rectF.left - strokeWidth,
					rectF.top - strokeWidth,
					rectF.right + strokeWidth,
					rectF.bottom + strokeWidth);
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			if(ReadSettings.getInstance().getPageMode() != PageTurnMode.MODE_SCROLL.ordinal()){
				drawBackground(canvas);
			}
		}

		drawDiscountTag(canvas);

		// The pressed fill is inset by half the stroke so it stays within the border line drawn
		// next.
		if (flag) {
			textPaint.setColor(getButtonColor(flag));
			textPaint.setStyle(Paint.Style.FILL);
			float delta = strokeWidth / 2;
			RectF rect = new RectF(rectF.left + delta,
					rectF.top + delta,
					rectF.right - delta,
					rectF.bottom - delta);
			canvas.drawRect(rect, textPaint);
		}
		
		textPaint.setColor(listener.getBorderColor());
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(strokeWidth);
		drawRoundedRect(canvas, rectF, buttonRadian, textPaint);

		textPaint.setStyle(Paint.Style.FILL);

		drawDiscountBadge(canvas, element);
		drawCouponIcon(canvas, element);
		
		canvas.restore();
		float y = element.getRect(key).top;
		textPaint.useButtonTextStyle();
		textPaint.setColor(getTextColor());

		String text = element.getText(key);
		if (!TextUtils.isEmpty(text)) {
			float width = textPaint.measureText(text);
			int left = (int) (listener.getPageWidth() - width) / 2;
			// The font's spare room above the ascent minus its spare room below the descent; the
			// baseline is then (buttonHeight + textSize) / 2 below the top, less this value. With
			// button height 100 and text size 40, ascent -37, top -42, descent 10 and bottom 12
			// give 5 - 2 = 3, so the baseline is 67 below the top.
			int topBottomMargin = (int) (textPaint.getFontMetrics().ascent - textPaint.getFontMetrics().top
					- (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().descent));
			canvas.drawText(text,
					left,
					y + (buttonHeight + textPaint.getTextSize()) / 2 - topBottomMargin, textPaint);
		}
	}

	/**
	 * Fixed layout always takes the first fallback colour; otherwise modes inside TEXT_COLORS use
	 * the theme colour and any mode beyond it uses the custom body colour.
	 */
	private int getTextColor(){
		int mode = ReadSettings.getInstance().getCurrentMode();
		return listener.isFixedLayout() ?
				DrawMode.FALLBACK_COLORS[0] :
				(mode < DrawMode.TEXT_COLORS.length) ?
						DrawMode.TEXT_COLORS[mode] :
						ReadSettings.getInstance().getCustomBodyTextColor();
	}

	/**
	 * Draws the coupon button and returns its top. It uses the same clip-clear-repaint steps as
	 * drawButton.
	 */
	private int drawCouponButton(Canvas canvas, PageElement element){
		textPaint.setAntiAlias(true);
		textPaint.setColor(listener.getBorderColor());
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(strokeWidth);

		canvas.save();
		canvas.clipRect(couponButtonRect.left - strokeWidth,
				couponButtonRect.top - strokeWidth,
				couponButtonRect.right + strokeWidth,
				couponButtonRect.bottom + strokeWidth);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		if(ReadSettings.getInstance().getPageMode() != PageTurnMode.MODE_SCROLL.ordinal()){
			drawBackground(canvas);
		}

		drawRoundedRect(canvas, couponButtonRect, buttonRadian, textPaint);
		drawCouponIcon(canvas, element);

		textPaint.setStyle(Paint.Style.FILL);
		textPaint.useButtonTextStyle();

		// A missing name falls back to a fixed placeholder, so the button never draws empty.
		String couponName = element.getText(PageElement.COUPON_BUTTON_KEY);
		if(couponName == null || couponName.length() <= 0) {
			couponName = "示例书城";
		}
		// Estimates how many characters fit from the width of one wide sample character: 960 px of
		// room at 40 px each allows 24, so a 30-character name is cut to 22 characters plus three
		// dots.
		int mostLength = (listener.getPageWidth() - sideButtonDistance * 2)
				/ (int) textPaint.measureText("宽");
		if (!TextUtils.isEmpty(couponName) && couponName.length() > mostLength) {
			couponName = couponName.substring(0, mostLength - 2) + "...";
		}
		float width = textPaint.measureText(couponName);
		int left = (int) (listener.getPageWidth() - width) / 2;
		int topBottomMargin = (int) (textPaint.getFontMetrics().ascent - textPaint.getFontMetrics().top
				- (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().descent));
		canvas.drawText(couponName,
				left,
				couponButtonRect.top + (buttonHeight + textPaint.getTextSize()) / 2 - topBottomMargin, textPaint);

		canvas.restore();
		return (int)couponButtonRect.top;
	}

	/**
	 * Drawn only for DRAW_COUPON_BUY_TYPE, always relative to the coupon button's rect, whichever
	 * button is being drawn.
	 */
	private void drawCouponIcon(Canvas canvas, PageElement pageElement){
		if(pageElement.getDrawType() == DrawMode.DrawType.DRAW_COUPON_BUY_TYPE) {
			if (couponLogo == null) {
				couponLogo = loadBitmap(R.drawable.icon_coupon_logo_day);
			}
			// Placed so the icon's right edge is screenX past the button's right edge and its top
			// is screenX above the button's top.
			canvas.drawBitmap(couponLogo,
					couponButtonRect.right - couponLogo.getWidth()
							+ screenX,
					couponButtonRect.top - screenX, null);
		}
	}

	/**
	 * Draws only when the last recorded draw type is DRAW_PAGE_TYPE and the element has a title.
	 */
	public void drawTopBarElements(Canvas canvas, PageElement element) {
		if (DrawType.DRAW_PAGE_TYPE == drawType && titlePaint != null && element != null) {
			titlePaint.useTitleStyle();
			if (!TextUtils.isEmpty(element.getTitle())) {
				if (ellipsisWidth == 0) {
					ellipsisWidth = measureTextWidth(titlePaint, "...");
				}
				// Room for the title is the page width minus both paddings, less the ellipsis, so
				// a cut title plus its three dots still fits.
				int mostPx = (int) (listener.getPageWidth()
						- listener.getPaddingLeft()
						- listener.getPaddingRight()
						- ellipsisWidth);
				String title = truncateText(titlePaint, element.getTitle(), mostPx);
				Rect rect = new Rect();
				if (title != null) {
					titlePaint.getTextBounds(title, 0, title.length(), rect);
					Logger.debug(log, "drawTopBarElements---->title y: " + listener.getPaddingTop()
							+ ", " + rect.top);
					// rect.top is negative for glyphs above the baseline, so subtracting it puts
					// the top of the tallest glyph at paddingTop, plus the settings' extra top
					// padding.
					float y = listener.getPaddingTop() - rect.top +
							ReadSettings.getInstance().getSpecialPaddingTop();
					canvas.drawText(title, listener.getPaddingLeft(), y, titlePaint);
				}
			}
		}
	}

	/**
	 * Casts the context to ReadActivity, so the renderer must be built with that activity as its
	 * context or a ClassCastException follows.
	 */
	public void reportReadPercent(PageElement element) {
		if (element != null) {
			((ReadActivity) context).showReadPercent(element.getReadPercent());
		}
	}

	/**
	 * Night mode always paints the first night colour; modes 0, 6 and 11 paint solid colours, and
	 * every other mode draws the background bitmap, or nothing when the reference has been
	 * released.
	 */
	public void drawBackground(Canvas canvas) {
		if(ReadSettings.getInstance().isNightModeEnabled()) {
			canvas.drawColor(DrawMode.NIGHT_BG_COLORS[0]);
			return;
		}
		int mode = ReadSettings.getInstance().getCurrentMode();
		// Mode 11 uses the custom page colour, with 0 treated as unset and drawn as opaque white;
		// modes 0 and 6 use their BG_VALUES entry directly as a colour.
		if (mode == 0 || mode == 6 || mode == 11) {
			if(mode == 11){
				int color = ReadSettings.getInstance().getCustomPageBackgroundColor();
				if(color == 0 || color == 0xFFFFFFFF){
					color = 0xFFFFFFFF;
				}
				canvas.drawColor(color);
			}else{
				canvas.drawColor(DrawMode.BG_VALUES[mode]);
			}
		} else {
			if (backgroundRef != null) {
				Bitmap bitmap = backgroundRef.get();
				drawBitmapBackground(canvas, bitmap);
			}
		}
	}

	/**
	 * The page background, as ReadView paints it under the pages.
	 */
	public void drawPage(Canvas canvas) {
		drawBackground(canvas);
	}

	/**
	 * Paints the background into a given bitmap with the same theme rules, except that fixed
	 * layout replaces the night-mode test.
	 */
	public void drawBackground(Bitmap screenShot, boolean isFixedLayout) {
		if(screenShot == null || screenShot.isRecycled()) return;
		Canvas canvas = new Canvas(screenShot);
		if(isFixedLayout) {
			canvas.drawColor(DrawMode.NIGHT_BG_COLORS[0]);
			return;
		}
		int mode = ReadSettings.getInstance().getCurrentMode();
		if (mode == 0 || mode == 6 || mode == 11) {
			if(mode == 11){
				int color = ReadSettings.getInstance().getCustomPageBackgroundColor();
				if(color == 0 || color == 0xFFFFFFFF){
					color = 0xFFFFFFFF;
				}
				canvas.drawColor(color);
			}else{
				canvas.drawColor(DrawMode.BG_VALUES[mode]);
			}
		} else {
			// A bitmap decoded here is not stored in backgroundRef, so the next call decodes
			// again, though decodeBackground still replaces the shared shader.
			Bitmap bitmap = backgroundRef.get();
			if(bitmap != null) {
				drawBitmapBackground(canvas, bitmap);
			} else {
				bitmap = decodeBackground(context.getResources(), DrawMode.BG_VALUES[mode]);
				drawBitmapBackground(canvas, bitmap);
			}
		}
	}

	/**
	 * A missing or recycled bitmap is decoded again for the settings' current mode and stored in
	 * backgroundRef.
	 */
	private void drawBitmapBackground(Canvas canvas, Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			backgroundRef = new SoftReference<Bitmap>(decodeBackground(
					context.getResources(),
					DrawMode.BG_VALUES[ReadSettings.getInstance().getCurrentMode()]));
			bitmap = backgroundRef.get();
		}
		if (bitmap != null && !bitmap.isRecycled()) {
			bgPaint.setShader(backgroundShader);
			// Fills the page with the tiling shader, then draws the bitmap stretched over the same
			// rectangle on top of it.
			canvas.drawRect(0, 0,
					listener.getPageWidth(), listener.getPageHeight(), bgPaint);

			canvas.drawBitmap(bitmap, null,
					new Rect(0, 0,
							listener.getPageWidth(),
							listener.getPageHeight()), null);
		}
	}

	/**
	 * Same steps as setBackgroundIndex: recycle the old bitmap if still held, then decode the one
	 * for the new index.
	 */
	public void changeBackground(int whichMode) {
		backgroundIndex = whichMode;
		if (backgroundRef != null) {
			Bitmap oldBitmap = backgroundRef.get();
			if (oldBitmap != null) {
				oldBitmap.recycle();
				backgroundRef.clear();
				backgroundRef = null;
			}
		}

		backgroundRef = new SoftReference<Bitmap>(decodeBackground(context.getResources(),
				DrawMode.BG_VALUES[whichMode]));
	}

	/**
	 * Adds the rounded-up width of each character and cuts before the first character at which the
	 * total reaches mostPx; at 10.2 px per character and mostPx 25 the sums are 11, 22, 33, so the
	 * first two characters are kept and three dots added.
	 */
	private String truncateText(Paint paint, String text, int mostPx) {
		if (text == null || text.length() <= 0) {
			return text;
		}

		float[] widths = new float[text.length()];
		paint.getTextWidths(text, widths);

		int sum = 0;
		for (int i = 0; i < widths.length; i++) {
			sum += (int) Math.ceil(widths[i]);
			// The test uses >=, so a title whose total exactly equals mostPx is also cut.
			if (sum >= mostPx) {
				text = text.substring(0, i) + "...";
				return text;
			}
		}
		return text;
	}

	/**
	 * Each character's width is rounded up before adding, so three characters 4.3 px wide give 15
	 * rather than 13; null or empty text gives 0.
	 */
	private int measureTextWidth(Paint paint, String text) {
		int sum = 0;
		if (text != null && text.length() > 0) {
			float[] widths = new float[text.length()];
			paint.getTextWidths(text, widths);
			for (int i = 0; i < widths.length; i++) {
				sum += (int) Math.ceil(widths[i]);
			}
		}
		return sum;
	}

	/**
	 * Decodes without alpha and builds a repeating shader from the result; any throwable returns
	 * null and leaves the previous shader in place.
	 */
	private Bitmap decodeBackground(Resources res, int id) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			InputStream in = res.openRawResource(id);
			try {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} finally {
				closeQuietly(in);
			}
			// The shader is replaced here, so drawBitmapBackground tiles whatever bitmap was
			// decoded last.
			backgroundShader = new BitmapShader(bitmap,
					Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			return bitmap;
		} catch(Throwable e) {
			return null;
		}
	}

	/**
	 * Decodes in two passes, first only the bounds and then at a power-of-two scale from
	 * calculateSampleSize; any throwable gives null.
	 */
	private Bitmap decodeSampled(Resources res, int resId,
								 int reqWidth, int reqHeight) {
		Bitmap bitmap;
		try {
			// 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, options);
			// 计算inSampleSize值
			options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
			// 使用获取到的inSampleSize值再次解析图片
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;

			bitmap = BitmapFactory.decodeResource(res, resId, options);
		} catch (Throwable e) {
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Example: a 4000 x 3000 source for 1000 x 800 gives halves 2000 and 1500; the loop doubles to
	 * 2, then 1500 / 2 = 750 is no longer above 800, so 2 is returned.
	 */
	private int calculateSampleSize(BitmapFactory.Options options,
									int reqWidth, int reqHeight) {
		// 源图片的高度和宽度
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// A source within both limits keeps sample size 1.
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = height / 2;
			final int widthRatio = width / 2;
			// 成倍增大inSampleSize，直到一半的宽或高不再大于目标值
			while ((heightRatio / inSampleSize) > reqHeight
					&& (widthRatio / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Draws the tip line above top and returns the y for the row above it. The label comes from
	 * the label array by draw type; a countdown gets a different margin and a price prefix with
	 * the optional bonus coin. accentPaint takes the label size so the two-column row matches it.
	 */
	private int drawLabelLine(Canvas canvas, int top, PageElement element) {
		textPaint.useLabelStyle();
		accentPaint.setTextSize(textPaint.getTextSize());
		String label = getRenderLabel(getLayoutIndex(element.getDrawType()));
		int y = top - context.getResources().getDimensionPixelSize(R.dimen.page_pay_tip_margin_bottom);
		// Price is an int, so it appears as a whole number before the currency suffix.
		if (isCountDown(element)) {
			y = top - context.getResources().getDimensionPixelSize(R.dimen.time_tip_margin_bottom);
			label = "只需" + element.getPrice() + "元"
					+ (TextUtils.isEmpty(element.getBonusCoin()) ? "" : ("(" + element.getBonusCoin() + "示例币)"))
					+ label;
		}

		if (element.isThirdPartBuy()) {
			String coin = "";
			canvas.drawText(coin,
					(listener.getPageWidth() - textPaint.measureText(coin)) / 2,
					top - context.getResources().getDimensionPixelSize(R.dimen.third_part_buy_text_tip),
					textPaint);
			drawTwoColumns(canvas, "", coin, "", y);
		} else if (!TextUtils.isEmpty(label)) {
			canvas.drawText(label, (listener.getPageWidth() - textPaint.measureText(label)) / 2, y, textPaint);
		}
		// Returns one line spacing above this row's baseline.
		return (y - DensityUtil.getLineSpacing(textPaint.getTextSize()));
	}

	/**
	 * The first column is centred using the width of title rather than of text, and the second
	 * column starts 2 px after the first text ends.
	 */
	private void drawTwoColumns(Canvas canvas, String title, String text, String text2, int y) {
		int left = (int) (listener.getPageWidth() - textPaint.measureText(title)) / 2;
		int left2 = (int) (left + textPaint.measureText(text) + 2);
		canvas.drawText(text, left, y, textPaint);
		canvas.drawText(text2, left2, y, accentPaint);
	}

	/**
	 * Index must lie inside the resource array, or ArrayIndexOutOfBoundsException is thrown.
	 */
	private String getRenderLabel(int index) {
		return context.getResources().getStringArray(R.array.reader_render_label_text_array)[index];
	}

	private String getButtonText(int index) {
		return context.getResources().getStringArray(R.array.reader_render_button_text_array)[index];
	}

	/**
	 * Only DRAW_COUNT_DOWN_TYPE counts; COUNT_DOWN_AND_UPDATE uses the countdown stack without the
	 * countdown row or price prefix.
	 */
	private boolean isCountDown(PageElement element) {
		return DrawType.DRAW_COUNT_DOWN_TYPE == element.getDrawType();
	}

	/**
	 * Reuses the given Rect, setting it to one countdown box at left and top.
	 */
	private Rect fillRect(Rect rect, int left, int top) {
		rect.left = left;
		rect.top = top;
		rect.right = left + timeBgWidth;
		rect.bottom = top + timeBgHeight;
		return rect;
	}

	private void drawRoundedRect(Canvas canvas, RectF rectF, int corner, Paint paint) {
		canvas.drawRoundRect(rectF, corner, corner, paint);
	}

	/**
	 * Shown only for discount and coupon types when the discount text is non-empty and not "100";
	 * it overhangs the pay button's top-right corner by screenX.
	 */
	private void drawDiscountBadge(Canvas canvas, PageElement element) {
		if ((element.getDrawType() == DrawType.DRAW_DISCOUNT_TYPE
				|| element.getDrawType() == DrawType.DRAW_COUPON_BUY_TYPE)
				&& !TextUtils.isEmpty(element.getDiscount()) && !"100".equals(element.getDiscount())) {
			if (preferentialLogo == null) {
				preferentialLogo = loadBitmap(R.drawable.icon_preferential_logo_day);
			}

			canvas.drawBitmap(preferentialLogo, payButtonRect.right - preferentialLogo.getWidth()
					+ screenX, payButtonRect.top - screenX, null);
		}
	}

	/**
	 * The sale tag is drawn first so the border lies over it. The button text is stored under the
	 * pay key so drawButton can redraw it when pressed. Returns the button top.
	 */
	private int drawPayButton(Canvas canvas, PageElement element) {
		drawDiscountTag(canvas);

		textPaint.setAntiAlias(true);
		textPaint.setColor(listener.getBorderColor());
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(strokeWidth);
		drawRoundedRect(canvas, payButtonRect, buttonRadian, textPaint);
		drawDiscountBadge(canvas, element);

		textPaint.setStyle(Paint.Style.FILL);

		textPaint.useButtonTextStyle();
		// The button text array uses the same index mapping as the label array; countdown pages
		// append the price and the optional bonus coin.
		String text = getButtonText(getLayoutIndexAlt(element.getDrawType()));
		if (isCountDown(element)) {
			text += element.getPrice() + "元"
					+ (TextUtils.isEmpty(element.getBonusCoin()) ? "" : ("(" + element.getBonusCoin() + "示例币 )"));
		}

		// putText ignores empty text, so an empty label leaves any earlier text under this key in
		// place.
		element.putText("pay_button_key", text);
		float width = textPaint.measureText(text);
		int left = (int) (listener.getPageWidth() - width) / 2;
		int topBottomMargin = (int) (textPaint.getFontMetrics().ascent - textPaint.getFontMetrics().top
				- (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().descent));
		canvas.drawText(text, left, payButtonRect.top + (buttonHeight + textPaint.getTextSize()) / 2 - topBottomMargin, textPaint);

		return (int) payButtonRect.top;
	}

	/**
	 * Needs pay info with a positive discount and either a running countdown or a running
	 * discount. It fills a block at the pay button's left end, as wide as the button is tall, and
	 * writes two lines in it; the text size is left at the page text size afterwards.
	 */
	private void drawDiscountTag(Canvas canvas){
		if(pageController.getPayInfo() == null) return;
		if(pageController.getPayInfo().getDiscount() <= 0) return;
		if(pageController.isCountdownRunning() || pageController.isDiscountRunning()) {
			if(ReadSettings.getInstance().isNightModeEnabled()) {
				textPaint.setColor(0xFF750000);
			} else {
				textPaint.setColor(0xFFD60000);
			}
			textPaint.setStyle(Paint.Style.FILL);
			float delta = strokeWidth / 2;
			// Inset by half the stroke on the outer edges so the border drawn later covers the
			// block's edge.
			RectF rectF = new RectF(payButtonRect.left + delta,
					payButtonRect.top + delta,
					payButtonRect.left + payButtonRect.height(),
					payButtonRect.bottom - delta);
			canvas.drawRect(rectF, textPaint);
			if(ReadSettings.getInstance().isNightModeEnabled()) {
				textPaint.setColor(0xFF9D9D9D);
			} else {
				textPaint.setColor(0xFFE6E6E6);
			}
			textPaint.setTextSize(ReadSettings.getInstance().getPageTextSize());
			int descent = (int) (textPaint.getFontMetrics().ascent - textPaint.getFontMetrics().top
					- (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().descent));
			// Centres two lines of page text size in the button height: height 100 and size 30
			// give margin 20, so the first baseline sits 50 below the top before the descent
			// adjustment.
			float margin = (payButtonRect.height() - ReadSettings.getInstance().getPageTextSize() * 2) / 2;
			float y = payButtonRect.top + ReadSettings.getInstance().getPageTextSize() + margin - descent;
			canvas.drawText("限时", payButtonRect.left + margin + delta, y, textPaint);
			// The discount is in tenths: 80 gives "8" plus the suffix, and 85 has a remainder so
			// it becomes the float form "8.5".
			String discount = pageController.getPayInfo().getDiscount() / 10 + "折";
			if(pageController.getPayInfo().getDiscount() % 10 != 0){
				discount = (float)pageController.getPayInfo().getDiscount() / 10 + "折";
			}
			//put the second line in the middle of rectangle, horizontally
			float half = (payButtonRect.height() - textPaint.measureText(discount)) / 2;
			canvas.drawText(discount,
					payButtonRect.left + delta + half,
					y + ReadSettings.getInstance().getPageTextSize(),
					textPaint);
		}
	}

	/**
	 * Draws the title centred above top; a title wider than the page less both line margins is
	 * split into fixed-length chunks, one per line.
	 */
	private void drawTitleLines(Canvas canvas, int top, String title) {
		textPaint.useContentStyle();
		if (TextUtils.isEmpty(title)) {
			return;
		}
		int width = listener.getPageWidth();
		int glyph = (int) textPaint.measureText("国");
		int length = (int) textPaint.measureText(title);
		int y = top - context.getResources().getDimensionPixelSize(R.dimen.page_pay_title_margin_bottom);
		int adjust = context.getResources().getDimensionPixelSize(R.dimen.line_margin) * 2;
		// Pixel-based line count rounded up: 2250 px of title in 900 px of room gives 2 with a
		// remainder, so 3.
		if (length > (width - adjust)) {
			int lines = (length / (width - adjust));
			if (length % (width - adjust) != 0) {
				lines += 1;
			}
			// Characters per line from one wide sample glyph: 900 / 45 = 20; a 50-character title
			// then needs ceil(50 / 20) = 3 lines, and the larger of the two counts wins.
			int count = ((width - adjust) / glyph);
			if (count > 0) {
				// Taking the maximum makes sure count characters per line always reach the end of
				// the title.
				lines = Math.max(lines, (title.length() + count - 1) / count);
			}
			int start = 0;
			int end = 0;
			int num = title.length();
			String[] texts = new String[lines];
			int spacing = DensityUtil.getLineSpacing(textPaint.getTextSize());
			// Moves the first line up so the last line lands on the original y, keeping the
			// block's bottom fixed above top.
			y = (y - (lines - 1) * spacing);
			for (int i = 0; i < lines; i++) {
				int di = start + count;
				if (di >= num) {
					end = num;
				} else {
					end = di;
				}
				try {
					texts[i] = title.substring(start, end);
					int x = (int) (width - textPaint.measureText(texts[i])) / 2;
					canvas.drawText(texts[i], x, y, textPaint);
					y += spacing;
					start = di;
				} catch (Throwable e) {
					// A failing line ends the loop, so later lines are not drawn.
					e.printStackTrace();
					break;
				}
			}
		} else {
			int x = (width - length) / 2;
			canvas.drawText(title, x, y, textPaint);
		}
	}

	/**
	 * Counts from the first empty field downward: days set gives 4 and unset gives 3, an empty
	 * hour gives 2, an empty minute gives 1, an empty second gives 0. Days "1", no hours, minutes
	 * "5" and seconds "9" yield 2.
	 */
	private int countTimeParts(PageElement element) {
		int count = TextUtils.isEmpty(element.getDays()) ? 3 : 4;
		count = TextUtils.isEmpty(element.getHours()) ? 2 : count;
		count = TextUtils.isEmpty(element.getMinutes()) ? 1 : count;
		return TextUtils.isEmpty(element.getSeconds()) ? 0 : count;
	}

	/**
	 * Draws the day, hour, minute and second boxes centred above the given top and returns the y
	 * for the next row up. It returns top unchanged, drawing nothing, when seconds are empty (no
	 * countdown runs) or the day count is 3 or more.
	 */
	private int drawCountdownTime(Canvas canvas, int top, PageElement element) {
		int totalParts = countTimeParts(element);
		if (totalParts == 0) {
			return top;
		}

		textPaint.useCountdownStyle();

		// Row width: 4 boxes of 60 with gaps of 20 give 240 + 60 = 300, so on a 1080 px page the
		// row starts at (1080 - 300) / 2 = 390.
		int width = timeBgWidth * totalParts + timeSpace * (totalParts - 1);
		int deltaX = (listener.getPageWidth() - width) / 2;
		int deltaY = top - context.getResources().getDimensionPixelSize(R.dimen.time_margin_bottom);
		// Top of the boxes: the box height above the row baseline, lowered by half the countdown
		// text size.
		int y = deltaY - timeBgHeight + ((int) textPaint.getTextSize()) / 2;
		// whether the previous part was drawn, so the next one moves one slot right
		boolean dayHourFlag = false;
		Rect rect = new Rect();
		countdownPaint.setColor(listener.getBorderColor());
		countdownPaint.setTextSize(listener.getCountdownTextSize());
		countdownPaint.setTypeface(Typeface.DEFAULT_BOLD);
		if (!TextUtils.isEmpty(element.getDays())) {
			// Integer.valueOf throws NumberFormatException if the day text is not a plain integer.
			int day = Integer.valueOf(element.getDays());
			if (day >= 3) {
				return top;
			}

			String text = element.getDays() + "天";
			int width2 = (int) textPaint.measureText(text);
			rect = fillRect(rect, deltaX, y);
			canvas.drawBitmap(((BitmapDrawable) (context.getResources().getDrawable(listener.getUnitIconRes()))).getBitmap(), null,
					rect, countdownPaint);
			canvas.drawText(text, listener.getDaysOffsetX() + deltaX, deltaY - listener.getUnitBaselineOffset(), textPaint);
			// The separator sits a quarter of the gap past the box's right edge, on the row
			// baseline.
			canvas.drawText(":", deltaX + timeBgWidth + timeSpace / 4, deltaY, countdownPaint);
			dayHourFlag = true;
		}
		if (!TextUtils.isEmpty(element.getHours())) {
			if (dayHourFlag) {
				deltaX += timeBgWidth + timeSpace;
			}
			rect = fillRect(rect, deltaX, y);
			int width2 = (int) textPaint.measureText(element.getHours());
			canvas.drawBitmap(((BitmapDrawable) (context.getResources().getDrawable(listener.getDefaultIconRes()))).getBitmap(), null, rect,
					countdownPaint);
			// Digits start a quarter of their own width into the box, shifted by the listener's
			// offset and lifted by the same amount.
			canvas.drawText(element.getHours(), deltaX + width2 / 4 + listener.getUnitBaselineOffset(),
					deltaY - listener.getUnitBaselineOffset(), textPaint);
			canvas.drawText(":", deltaX + timeBgWidth + timeSpace / 4, deltaY, countdownPaint);
			dayHourFlag = true;
		} else {
			dayHourFlag = false;
		}
		if (!TextUtils.isEmpty(element.getMinutes())) {
			if (dayHourFlag) {
				deltaX += timeBgWidth + timeSpace;
			}
			rect = fillRect(rect, deltaX, y);
			canvas.drawBitmap(((BitmapDrawable) (context.getResources().getDrawable(listener.getDefaultIconRes()))).getBitmap(), null, rect,
					countdownPaint);
			int width2 = (int) textPaint.measureText(element.getMinutes());
			canvas.drawText(element.getMinutes(), deltaX + width2 / 4 + listener.getUnitBaselineOffset(),
					deltaY - listener.getUnitBaselineOffset(), textPaint);
			canvas.drawText(":", deltaX + timeBgWidth + timeSpace / 4, deltaY, countdownPaint);
			dayHourFlag = true;
		} else {
			dayHourFlag = false;
		}
		if (!TextUtils.isEmpty(element.getSeconds())) {
			if (dayHourFlag) {
				deltaX += timeBgWidth + timeSpace;
			}
			rect = fillRect(rect, deltaX, y);
			canvas.drawBitmap(((BitmapDrawable) (context.getResources().getDrawable(listener.getDefaultIconRes()))).getBitmap(), null, rect,
					countdownPaint);
			int width2 = (int) textPaint.measureText(element.getSeconds());
			canvas.drawText(element.getSeconds(), deltaX + width2 / 4 + listener.getUnitBaselineOffset(),
					deltaY - listener.getUnitBaselineOffset(), textPaint);
		}
		// Returns one line spacing above the countdown baseline for the label row.
		return (deltaY - DensityUtil.getLineSpacing(textPaint.getTextSize()));
	}

	/**
	 * Maps the pay-request and error types to label positions 0 to 7; every other type, countdown
	 * and discount included, falls back to 0.
	 */
	private int getLayoutIndex(DrawType type) {
		switch (type) {
			case REQUEST_AGAIN_TYPE:
				return 3;
			case CHANGE_SOURCE_AND_READ_TYPE:
				return 4;
			case CHANGE_SOURCE_TYPE:
				return 2;
			case NO_BACKGROUND_TYPE:
				return 1;
			case REQUEST_PAY_INFO_TYPE:
				return 0;
			case ONLINE_LOGO_TYPE:
				return 5;
			case DESTROY_ONLINE_ARGS_TYPE:
				return 6;
			case  RESET_BOOK_STATE_TYPE:
				return 7;
		}
		return 0;
	}

	/**
	 * Same mapping as getLayoutIndex, used for the button text array.
	 */
	private int getLayoutIndexAlt(DrawType type) {
		switch (type) {
			case REQUEST_AGAIN_TYPE:
				return 3;
			case CHANGE_SOURCE_AND_READ_TYPE:
				return 4;
			case CHANGE_SOURCE_TYPE:
				return 2;
			case NO_BACKGROUND_TYPE:
				return 1;
			case REQUEST_PAY_INFO_TYPE:
				return 0;
			case ONLINE_LOGO_TYPE:
				return 5;
			case DESTROY_ONLINE_ARGS_TYPE:
				return 6;
			case  RESET_BOOK_STATE_TYPE:
				return 7;
		}
		return 0;
	}

	/**
	 * Records the draw type for later header draws and reports the read percent without drawing
	 * anything.
	 */
	public void commitElements(PageElement pageElement) {
		this.drawType = pageElement.getDrawType();
		reportReadPercent(pageElement);
	}

	/**
	 * Returns the live rect object; layoutButtons replaces it, so a rect held from an earlier call
	 * stops tracking the drawn button.
	 */
	public RectF getPayButtonRect() {
		return payButtonRect;
	}

	/**
	 * Page layout values the reader settings supply (ReadSettings implements it).
	 */
	public interface PageLayoutConfig {

		int getDisplayWidth();
		int getDisplayHeight();
		float getInfoBandHeight();
		int getCustomPageBackgroundColor();
		int getCountdownTextSize();
		int getCustomBackgroundColor();
		boolean isFullScreen();
		int getPaddingLeft();
		int getPaddingRight();
		int getPagePaddingTopBottom();
		float getDensity();
		int getDefaultPageTextSize();
		int getCountdownTextColor();
		int getTipTextColor();
		int getTimeXOffset();
		int getTimeYOffset();
		int getPageMode();
		int getBottomBorderHeight();
		int getCustomBackground();
		int getCustomTextColor();
		int getLinkColor();
		int getTextSize();
		int getCurrentMode();
		int getColorByIndex(int index);
		boolean isNightModeEnabled();
		float getLineSpacePx();
		float getParagraphSpacePx();
		float getUpDownSpacePx();
		float getLeftSpacePx();
		float getRightSpacePx();
		boolean isHeaderVisible();
		int getLoadingTipTextColor();
		int getButtonTextSize();
		int getLoadingTopTextColor();
		int getExtraPaddingBottom();
		int getCommentIconRes();
	}

	/**
	 * Page metrics and theme values the renderer reads from its owner, the page model.
	 */
	public interface RenderListener {

		/** Theme index of the page background and the button colours. */
		int getCurrentMode();

		/** Page turn mode (PageTurnMode ordinal). */
		int getPageMode();

		/** Whether the chapter header (title and read percent) is shown. */
		boolean isTitleVisible();

		/** Icon behind the hour, minute and second boxes of the countdown. */
		int getDefaultIconRes();

		/** Icon behind the day box of the countdown. */
		int getUnitIconRes();

		/** x of the day text inside its box. */
		int getDaysOffsetX();

		/** Lift of the countdown texts above the box baseline. */
		int getUnitBaselineOffset();

		/** Top of the chapter header. */
		int getPaddingTop();

		/** Colour of the button borders and the countdown separators. */
		int getBorderColor();

		/**
		 * Page size in pixels; layoutButtons and the centring calculations all read it.
		 */
		int getPageWidth();

		int getPageHeight();

		/** Night mode: the fixed dark colours replace the theme's. */
		boolean isFixedLayout();

		/** Top of the text area, where the first line would start. */
		float getTopOffset();

		/** Left and right margins of the text. */
		float getPaddingLeft();

		float getPaddingRight();

		/** Height of a text line including its spacing. */
		float getLineHeight();

		/**
		 * Text size of the countdown separators, set on countdownPaint for each countdown draw.
		 */
		int getCountdownTextSize();
	}

	/**
	 * Recycles the background only if it is still held and not yet recycled, but always clears and
	 * drops the reference.
	 */
	private void releaseBitmaps() {
		if (pageBitmap != null && !pageBitmap.isRecycled()) {
			pageBitmap.recycle();
			pageBitmap = null;
		}

		if (backgroundRef != null) {
			Bitmap oldBitmap = backgroundRef.get();
			if (oldBitmap != null && !oldBitmap.isRecycled()) {
				oldBitmap.recycle();
			}
			// Dropping the reference makes drawBackground(Canvas) skip bitmap themes until a new
			// background is decoded.
			backgroundRef.clear();
			backgroundRef = null;
		}
	}

	/**
	 * Data for one page's overlay: its draw type, title, price, countdown parts and read percent,
	 * plus two key maps that share button rects and texts between layout, first draw and redraw.
	 */
	public static class PageElement {

		public static final String PAY_BUTTON_KEY = "pay_button_key";
		public static final String COUPON_BUTTON_KEY = "coupon_button_key";
		/**
		 * Set by drawPromotion to the promotion line's tap area.
		 */
		public static final String HYPER_LINK_KEY = "hyper_link_key";

		/**
		 * Shown by the label and button texts as a whole number before the currency suffix.
		 */
		private int price;//金额
		private String bonusCoin;//赠送的代币数量
		private float readPercent;
		private String days;
		private String minutes;
		private String hours;
		private String seconds;
		/**
		 * Public, so it can change without setDrawType; drawElements reads it through getDrawType.
		 */
		public DrawType drawType;
		private String title;
		private String subtitle;
		/**
		 * Keyed by the button keys; drawPayButton writes the pay text and drawButton reads it
		 * back.
		 */
		private HashMap<String, String> texts = new HashMap<String, String>();
		private HashMap<String, RectF> rects = new HashMap<String, RectF>();
		private String content;
		private String discount;
		private boolean thirdPartBuy = false;

		/**
		 * An empty key is ignored, while a null rect is stored as given.
		 */
		public void putRect(String key, RectF rectF) {
			if (rects != null && !TextUtils.isEmpty(key)) {
				rects.put(key, rectF);
			}
		}

		public void putText(String key, String text) {
			if (texts != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(text)) {
				this.texts.put(key, text);
			}
		}

		public RectF getRect(String key) {
			if (!TextUtils.isEmpty(key) && rects != null) {
				return rects.get(key);
			}
			return null;
		}

		/**
		 * A missing key gives null from the map; the empty string is returned only for an empty
		 * key.
		 */
		public String getText(String key) {
			if (!TextUtils.isEmpty(key) && texts != null) {
				return texts.get(key);
			}
			return "";
		}

		public void setDiscount(String discount) {
			this.discount = discount;
		}

		public String getDiscount() {
			return discount;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getContent() {
			return content;
		}

		public boolean isThirdPartBuy() {
			return thirdPartBuy;
		}

		public void setThirdPartBuy(boolean thirdPartBuy) {
			this.thirdPartBuy = thirdPartBuy;
		}

		public int getPrice() {
			return price;
		}

		public void setPrice(int price) {
			this.price = price;
		}

		public String getBonusCoin() {
			return bonusCoin;
		}

		public void setBonusCoin(String bonusCoin) {
			this.bonusCoin = bonusCoin;
		}

		public void setReadPercent(float readPercent) {
			this.readPercent = readPercent;
		}

		public float getReadPercent() {
			return readPercent;
		}

		public String getDays() {
			return days;
		}

		public void setDays(String days) {
			this.days = days;
		}

		public String getHours() {
			return hours;
		}

		public void setHours(String hours) {
			this.hours = hours;
		}

		public String getMinutes() {
			return minutes;
		}

		public void setMinutes(String minutes) {
			this.minutes = minutes;
		}

		public String getSeconds() {
			return seconds;
		}

		public void setSeconds(String seconds) {
			this.seconds = seconds;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}

		public void setDrawType(DrawType drawType) {
			this.drawType = drawType;
		}

		public DrawType getDrawType() {
			return drawType;
		}
	}
}
