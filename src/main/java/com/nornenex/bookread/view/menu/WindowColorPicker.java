/*
 * Builds a color-picking bottom menu that lets the reader adjust either the background or the text
 * color and then applies the choice. On setWindowId it loads the stored custom colors, falls back
 * to white and black when they are unset, and adds a ColorPickerView whose callbacks update the
 * preview, the backgroundColor and fontColor fields, and the colorChanged flag. The complete
 * button stores the colors in ReaderSettings and passes position to the controller only when
 * something changed, then refreshes an optional grid adapter. setMenuController, and optionally
 * the adapter and grid position, must be set before the window is shown; on dismiss the picker's
 * bitmaps are recycled.
 */
package com.nornenex.bookread.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.app.ui.OnWindowStateChangedListener;
import com.nornenex.app.ui.WindowBase;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.account.Logger;

/**
 * Window whose content is built in setWindowId; the constructors only delegate to WindowBase.
 */
public class WindowColorPicker extends WindowBase {
    /**
     * Logging settings for this class's Logger calls, tagged with the class's simple name.
     */
    private static final Logger.LogConfig log = new Logger.LogConfig() {
        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return WindowColorPicker.class.getSimpleName();
        }
    };

    private ReaderMenuController controller;
    /**
     * Optional adapter notified after colors are applied, so a grid of color entries can redraw;
     * when it is null the refresh is skipped.
     */
    private BaseAdapter adapter;
    /**
     * Grid position of the color entry, compared with ReadSettings' current mode and passed to
     * controller.setBackgroundColor; it stays 11 unless setPositionInGridView changes it.
     */
    private int position = 11;


    /**
     * Fallback colors and button text colors: the selected adjust button uses redColor and the
     * other uses grayColor.
     */
    private final int whiteColor = 0xFFFFFFFF;
    private final int blackColor = 0xFF000000;
    private final int grayColor = 0xFF666666;
    private final int redColor = 0xFFD36000;

    private int backgroundColor = whiteColor;
    private int fontColor = blackColor;

    /**
     * Set by either picker callback and cleared after a save; together with position it decides
     * whether the complete button applies anything.
     */
    private boolean colorChanged = false;

    public WindowColorPicker(Context context) {
        super(context);
    }

    public WindowColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMenuController(ReaderMenuController controller) {
        this.controller = controller;
    }

    /**
     * Takes the grid's adapter; if the cast or the call throws, for example because the adapter is
     * not a BaseAdapter, the exception is printed and the previous adapter is kept.
     */
    public void setGridViewAdapter(AdapterView<?> gridView) {
        try {
            this.adapter = (BaseAdapter) gridView.getAdapter();  
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        try {
            this.adapter = adapter;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Should be called before the complete button is pressed, because this value is what the
     * controller receives.
     */
    public void setPositionInGridView(int position) {
        this.position = position;
    }

    @Override
    public void setWindowId(int windowId) { 
        Logger.info(log, "-----------initWindow------------");
        super.setWindowId(windowId);

        setCancelable();

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.read_menu_choose_bgcolor_layout, null);
        // The custom colors are read where the complete button stores them, and -1 means unset.
        // As an int, -1 equals 0xFFFFFFFF, so the white fallback keeps the same value.
        backgroundColor = ReadSettings.getInstance().getCustomBackgroundColor();
        fontColor = ReaderSettings.getInstance().getTypefaceColor();
        if (backgroundColor == -1) {
            backgroundColor = whiteColor;
        }

        // An unset font color, read as -1, falls back to black for the preview.
        if (fontColor == -1) {
            fontColor = blackColor;
        }
        Logger.debug(log, "initView mBackgroundColor, mFontColor: " + backgroundColor + ", " + fontColor);

        final TextView preview = (TextView) view.findViewById(R.id.read_menu_color_picker_preview);
        final View activeArea = view.findViewById(R.id.Layout_color_active_area);

        // The preview starts from the loaded colors, so it matches the stored setting before any
        // picker callback fires.
        activeArea.setBackgroundColor(backgroundColor);
        preview.setTextColor(fontColor);


        // The picker's height comes from the screen height and its width is the screen width; it
        // is centered in its container.
        final ColorPickerView colorPickerView = new ColorPickerView(AppManager.getCurrentActivity(),
                DensityUtil.getScreenHeight(), DensityUtil.getScreenWidth());
        // Each callback changes only one field and one view, so the background shows in the active
        // area and the font color in the preview text, independently.
        colorPickerView.setOnAdjustColorListener(new ColorPickerView.OnAdjustColorListener() {
            @Override
            public void onTypefaceColorChanged(int color) {
                Logger.debug(log, "onAdjustFontColor: " + color);
                colorChanged = true;
                fontColor = color;
                preview.setTextColor(color);
            }

            @Override
            public void onBackgroundColorChanged(int color) {
                Logger.debug(log, "onAdjustBackgroundColor: " + color);
                colorChanged = true;
                backgroundColor = color;
                activeArea.setBackgroundColor(color);
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        ((RelativeLayout)view.findViewById(R.id.read_menu_color_picker_container)).addView(colorPickerView, params);

        view.findViewById(R.id.read_menu_color_picker_complete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies only when a color was moved or the grid position differs from the
                // current mode. For example, with no drag and position equal to the current mode,
                // the click goes straight to dismiss.
                if (colorChanged
                        || ReadSettings.getInstance().getCurrentMode() != position) {
                    Logger.debug(log, "complete button onClick: " + backgroundColor + ", " + fontColor);
                    // Colors equal to 0 or -1 are not written, so the previously stored color for
                    // that channel stays in place.
                    if (backgroundColor != 0 && backgroundColor != -1)
                        ReaderSettings.getInstance().setBackgroundColor(backgroundColor); 
                    if (fontColor != 0 && fontColor != -1)
                        ReaderSettings.getInstance().setTypefaceColor(fontColor);

                    // The controller gets the grid position after both colors are stored in
                    // ReaderSettings, and then the picker saves its own state.
                    controller.setBackgroundColor(position);
                    colorPickerView.saveState();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Reset so that a second press without new changes saves again only if
                    // position still differs from the current mode.
                    colorChanged = false;
                }

                dismiss();
            }
        });
        final TextView adjustFontBtn = (TextView) view.findViewById(R.id.read_menu_color_picker_adjust_font_btn);
        final TextView adjustBgBtn = (TextView) view.findViewById(R.id.read_menu_color_picker_adjust_bg_btn);
        // The background button starts selected in red; the two handlers below swap selection and
        // text color and tell the picker which color its moves now change.
        adjustBgBtn.setSelected(true);
        adjustBgBtn.setTextColor(redColor);

        adjustFontBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustFontBtn.setSelected(true);
                adjustBgBtn.setSelected(false);
                adjustFontBtn.setTextColor(redColor);
                adjustBgBtn.setTextColor(grayColor);
                colorPickerView.setAdjustBackgroundColor(false);
            }
        });

        adjustBgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustFontBtn.setSelected(false);
                adjustBgBtn.setSelected(true);
                adjustBgBtn.setTextColor(redColor);
                adjustFontBtn.setTextColor(grayColor);
                colorPickerView.setAdjustBackgroundColor(true);
            }
        });

        // Replaced on each setWindowId; on dismiss it recycles the picker's bitmaps and then
        // clears itself.
        onWindowStateChangedListener = new OnWindowStateChangedListener() {
            @Override
            public void onWindowShow(int windowId) {

            }

            @Override
            public void onWindowDismiss(int windowId) {
                Logger.info(log, "mOnWindowStateChangedListener------->onClosed-------->id: " + windowId);
                if (colorPickerView != null) {
                    colorPickerView.recycleBitmaps();
                }
                onWindowStateChangedListener = null;
            }
        };

        // Attached last, so every listener is in place before the view is handed to WindowBase.
        setBottomBarView(view);
    }


}
