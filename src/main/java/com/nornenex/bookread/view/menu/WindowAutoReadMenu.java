/*
 * Builds the auto-read bottom menu each time its window id is set: it loads the saved auto mode
 * and speed from ReadSettings, inflates the layout, and wires buttons that change the speed,
 * switch between the cover and 3D auto modes, or hand over to the controller and close. Speed and
 * mode are held both in fields and in ReadSettings, and the speed handlers write the setting
 * before refreshing speedText. setMenuController must be called before any button is used, since
 * only the stop button checks the controller for null. On dismiss the controller saves progress
 * and the state listener removes itself.
 */
package com.nornenex.bookread.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.ui.OnWindowStateChangedListener;
import com.nornenex.app.ui.WindowBase;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.view.AutoMode;
import com.nornenex.bookread.view.PageTurnMode;
import com.nornenex.account.Logger;

/**
 * Bottom-bar window for auto page turning; all of its view building happens in setWindowId, so the
 * constructors only delegate to WindowBase.
 */
public class WindowAutoReadMenu extends WindowBase {

    /**
     * Logging settings for the Logger calls in this class, tagged with the class's simple name.
     */
    private static final Logger.LogConfig log = new Logger.LogConfig() {
        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return WindowAutoReadMenu.class.getSimpleName();
        }
    };

    private ReaderMenuController controller;

    /**
     * Speed shown in speedText; the speed buttons keep it in step with the stored auto turn page
     * speed.
     */
    private int speed;
    /**
     * Selected auto mode; the mode buttons compare against it to ignore a click on the mode
     * already in use.
     */
    private AutoMode mode;
    private TextView speedText;


    public WindowAutoReadMenu(Context context) {
        super(context);
    }

    public WindowAutoReadMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowAutoReadMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Needed before the window is shown, because the speed, mode and dismiss handlers use the
     * controller without a null check.
     */
    public void setMenuController(ReaderMenuController controller) {
        this.controller = controller; 
    }

    @Override
    public void setWindowId(int windowId) {
        Logger.info(log, "-----------initWindow------------");
        super.setWindowId(windowId);

        setCancelable();

        // Mode and speed are re-read from ReadSettings each time the window id is set. The speed
        // value is stored through getAutoTurnPageSpeed and setAutoTurnPageSpeed.
        mode = AutoMode.fromIndex(ReadSettings.getInstance().getAutoPageTurningMode());
        speed = ReadSettings.getInstance().getAutoTurnPageSpeed();
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.read_menu_autoread, null);
        speedText = (TextView) view.findViewById(R.id.autoread_speed);
        speedText.setText(String.valueOf(speed));

        final TextView modeCoverTxt = (TextView) view.findViewById(R.id.read_menu_auto_read_mode_cover);
        final TextView mode3DTxt = (TextView) view.findViewById(R.id.read_menu_auto_read_mode_3d);
        TextView stopAutoReadTxt = (TextView) view.findViewById(R.id.stop_autoread);

        // Marks the button of the saved mode as selected; if the stored index maps to neither
        // mode, both buttons keep the layout's default state.
        if(AutoMode.AUTO_MODE_COVER == mode) {
            modeCoverTxt.setSelected(true);
            mode3DTxt.setSelected(false);

        }else if (AutoMode.AUTO_MODE_3D == mode) {
            mode3DTxt.setSelected(true);
            modeCoverTxt.setSelected(false);
        }
        PageTurnMode pageTurnMode = PageTurnMode.fromIndex(ReadSettings.getInstance().getPageMode());
        // In up-down paging the turn mode layout is hidden.
        if(PageTurnMode.MODE_UPDOWN == pageTurnMode) {
            view.findViewById(R.id.turn_mode_layout).setVisibility(View.GONE);
        }

        stopAutoReadTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this handler checks the controller; without one the click does nothing and
                // the window stays open.
                if(controller != null) {
                    controller.startTts();
                    dismiss();
                }
            }
        });

        view.findViewById(R.id.bookcontent_layout_decelerate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speed = controller.getTextColor();
                // The value is stored before the label is updated, so the next setWindowId reads
                // the same speed back.
                ReadSettings.getInstance().setAutoTurnPageSpeed(speed);
                speedText.setText(String.valueOf(speed));
                
            }
        });
        view.findViewById(R.id.bookcontent_layout_accelerate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speed = controller.getFontSize();
                ReadSettings.getInstance().setAutoTurnPageSpeed(speed);
                speedText.setText(String.valueOf(speed));
                
            }
        });
        
        modeCoverTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the mode already selected returns early, leaving the window open and
                // the settings untouched.
                if (AutoMode.AUTO_MODE_COVER == mode) {
                    return;
                }
                modeCoverTxt.setSelected(true);
                mode3DTxt.setSelected(false);
                controller.setAutoMode(AutoMode.AUTO_MODE_COVER, false);
                // The controller is switched to the new mode with speed 1, while the menu's speed
                // field is written to ReadSettings before the field is reloaded from it.
                controller.setSpeed(1);
                ReadSettings.getInstance().setAutoTurnPageSpeed(speed);
                mode = AutoMode.AUTO_MODE_COVER;
                speed = ReadSettings.getInstance().getAutoTurnPageSpeed();
                dismiss();
            }
        });
        mode3DTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AutoMode.AUTO_MODE_3D == mode) {
                    return;
                }
                mode3DTxt.setSelected(true);
                modeCoverTxt.setSelected(false);
                // Same steps as the cover handler, applied to the 3D mode.
                controller.setAutoMode(AutoMode.AUTO_MODE_3D, false);
                controller.setSpeed(1);
                ReadSettings.getInstance().setAutoTurnPageSpeed(speed);
                mode = AutoMode.AUTO_MODE_3D;
                speed = ReadSettings.getInstance().getAutoTurnPageSpeed();
                dismiss();
            }
        });


        // Replaced on each setWindowId; on dismiss it asks the controller to save progress and
        // then clears itself, so the save runs once per showing.
        onWindowStateChangedListener = new OnWindowStateChangedListener() {
            @Override
            public void onWindowShow(int windowId) {

            }

            @Override
            public void onWindowDismiss(int windowId) {
                controller.saveProgress(); 
                onWindowStateChangedListener = null;
            }
        };

        // Attached last, so every listener is in place before the view is handed to WindowBase.
        setBottomBarView(view);
    }
    
}
