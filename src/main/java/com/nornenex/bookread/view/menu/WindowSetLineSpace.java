/*
 * Builds a cancelable window with four seek bars, each started from a ReadSettings value and wired
 * to one ReaderMenuController call. A bar forwards its progress when the user lifts the finger and
 * on any change not made by the user, so a drag does not forward every step. setMenuController
 * must be called before any bar changes, since every listener calls menuController without a null
 * check.
 */
package com.nornenex.bookread.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.nornenex.account.R;
import com.nornenex.app.ui.WindowBase;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.account.Logger;

public class WindowSetLineSpace extends WindowBase {

    /**
     * Set from outside through setMenuController; all four bar listeners call it.
     */
    private ReaderMenuController menuController;

    private static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public String tag() {
            return WindowSetLineSpace.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    public WindowSetLineSpace(Context context) {
        super(context);
    }

    public WindowSetLineSpace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowSetLineSpace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMenuController(ReaderMenuController controller){
        menuController = controller;
    }


    @Override
    public void setWindowId(int windowId) {
        Logger.log(logger, "-----------initWindow------------");
        super.setWindowId(windowId);
        setCancelable();
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.read_menu_adjust_line_space, null);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.read_menu_adjust_line_space_seekbar);
        // The maximum is the default spacing times 10, truncated, so a default of 1.5 would give
        // 15. The current setting is applied before the listener is attached, so this initial
        // value is not forwarded.
        seekBar.setMax((int) (ReadSettings.defaultLineSpacing * 10));
        seekBar.setProgress(ReadSettings.getInstance().getLineSpacing());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The line-space bar forwards its raw progress to setFontSize.
                menuController.setFontSize(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only programmatic changes are forwarded from here; a user drag is forwarded
                // once, in onStopTrackingTouch.
                if(!fromUser)
                    menuController.setFontSize(seekBar.getProgress());
            }
        });


        SeekBar seekBar2 = (SeekBar) view.findViewById(R.id.read_menu_adjust_paragraph_space_seekbar);
        seekBar2.setMax((int)(ReadSettings.defaultParagraphSpacing * 10));
        seekBar2.setProgress(ReadSettings.getInstance().getParagraphSpacing());
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The paragraph-space bar forwards its raw progress to setTextColor.
                menuController.setTextColor(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!fromUser)
                    menuController.setTextColor(seekBar.getProgress());
            }
        });

        SeekBar seekBar3 = (SeekBar) view.findViewById(R.id.read_menu_adjust_top_bottom_space_seekbar);
        // This bar and the next scale their defaults by 100 rather than 10, so a default of 0.25
        // gives a maximum of 25.
        seekBar3.setMax((int)(ReadSettings.defaultTitleSpacing * 100));
        seekBar3.setProgress(ReadSettings.getInstance().getUpDownSpacing());
        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The top-bottom bar forwards its raw progress to setLineSpacing.
                menuController.setLineSpacing(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This logs on every change, whether or not it came from the user, before the
                // fromUser check.
                Logger.debug(logger, "initAdjustLineSpace----adjust top and bottom space");
                if(!fromUser)
                    menuController.setLineSpacing(seekBar.getProgress());
            }
        });

        SeekBar seekBar4 = (SeekBar) view.findViewById(R.id.read_menu_adjust_left_right_space_seekbar);
        seekBar4.setMax((int)(ReadSettings.defaultTextSpacing * 100));
        Logger.debug(logger, "initAdjustLineSpace----left right Space: ");
        seekBar4.setProgress(ReadSettings.getInstance().getLeftRightSpacing());
        seekBar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The left-right bar forwards to setPageIndex on release whatever isShowBookEdge
                // returns.
                menuController.setPageIndex(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger.debug(logger, "initAdjustLineSpace----adjust left and right space");
                // Programmatic changes are forwarded only while isShowBookEdge() is false; with
                // the edge shown, only a user release reaches menuController.
                if(!ReadSettings.getInstance().isShowBookEdge()&&!fromUser)
                    menuController.setPageIndex(seekBar.getProgress());
            }
        });

        setBottomBarView(view);
    }
}
