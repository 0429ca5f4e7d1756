/*
 * Builds the reader menu's settings page: one inflated view holding a row of page-turn mode
 * buttons and a set of on/off switches. On construction the layout is inflated, each control is
 * set from the shared ReadSettings singleton, and click listeners are attached. After that, each
 * click updates the control's selected state and forwards a value to the ReaderMenuController
 * given to the constructor. Two optional callbacks let the owner hear about dismissal and about
 * the book-edge and left-hand switches. The page only reads ReadSettings and never writes it, so
 * what a later read returns depends on what the controller does with these calls.
 */
package com.nornenex.bookread.view.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.view.PageTurnMode;

public class ReadMenuSettingPage {

    private View rootView;
    /**
     * Receives every setting change from this page; set once in the constructor and used only from
     * click handlers.
     */
    private ReaderMenuController presenter;
    /**
     * Optional, like dismissListener below; each stays null until set, and every use checks for
     * null, so the page works with no listener attached.
     */
    private MenuActionListener menuActionListener = null;
    private DismissListener dismissListener = null;
    /**
     * The five mode buttons are kept as fields because each mode click handler and
     * deselectTurnMode must reach any of them, not just the one tapped; they are null until
     * bindTurnPageModes runs.
     */
    private TextView mode3dView;
    private TextView smoothModeView;
    private TextView coverModeView;
    private TextView noEffectModeView;
    private TextView updownModeView;
    /**
     * Every switch handler below works in the same order: flip the image first, then call a toggle
     * method that reads the stored value and passes its opposite on. Example: with volume paging
     * stored as true the image starts selected; a tap clears it and sends false. The image and the
     * stored value stay in step only while ReadSettings ends up matching what the controller is
     * sent.
     */
    private void bindToggleButtons() {
        final ImageView bgLightAlwaysOpenImg = (ImageView) this.rootView.findViewById(R.id.read_menu_bg_light_always_open_img);
        final ImageView volumeTurnPageImg = (ImageView) this.rootView.findViewById(R.id.read_menu_volume_turn_page_img);
        final ImageView bookEdgeShowImg = (ImageView) this.rootView.findViewById(R.id.read_menu_book_edge_show_img);
        final ImageView screenLeftTurnPageImg = (ImageView) this.rootView.findViewById(R.id.read_menu_screen_left_turn_page_img);
        final ImageView statusBarShowImg = (ImageView) this.rootView.findViewById(R.id.read_menu_statusbar_show_img);
        final ImageView infoShowImg = (ImageView) this.rootView.findViewById(R.id.read_menu_info_show_img);

        // 初始化状态
        bgLightAlwaysOpenImg.setSelected(ReadSettings.getInstance().isScreenOn());

        volumeTurnPageImg.setSelected(ReadSettings.getInstance().isVolumeKeyPaging());
        bookEdgeShowImg.setSelected(ReadSettings.getInstance().isShowBookEdge());
        screenLeftTurnPageImg.setSelected(ReadSettings.getInstance().isLeftHanded());
        infoShowImg.setSelected(ReadSettings.getInstance().isShowInfo());
        // The status-bar switch shows the opposite of the full-screen flag: selected means not
        // full screen.
        statusBarShowImg.setSelected(!ReadSettings.getInstance().isFullScreen());

        // Captured so the anonymous listeners below can call this page's private methods.
        final ReadMenuSettingPage page = this;

        // 自动翻页
        this.rootView.findViewById(R.id.read_menu_auto_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The auto-read row changes no setting here; it only asks the owner to close the
                // menu.
                page.notifyDismiss();
            }
        });

        //翻页方向
        this.rootView.findViewById(R.id.read_menu_orientation_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page.toggleOrientation();
            }
        });

        //背光常亮
        this.rootView.findViewById(R.id.read_menu_setting_bg_light_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bgLightAlwaysOpenImg.setSelected(!bgLightAlwaysOpenImg.isSelected());
                page.toggleBackgroundLight();
            }
        });

        // 音量键翻页
        this.rootView.findViewById(R.id.read_menu_setting_volume_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeTurnPageImg.setSelected(!volumeTurnPageImg.isSelected());
                page.toggleVolumeTurn();
            }
        });

        // 书边显示
        this.rootView.findViewById(R.id.read_menu_setting_edge_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookEdgeShowImg.setSelected(!bookEdgeShowImg.isSelected());
                page.toggleBookEdge();

            }
        });

        // 左侧翻页动作
        this.rootView.findViewById(R.id.read_menu_turn_page_left_handle_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenLeftTurnPageImg.setSelected(!screenLeftTurnPageImg.isSelected());
                page.toggleScreenLeftTurn();

            }
        });

        // 状态栏
        this.rootView.findViewById(R.id.read_menu_setting_status_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusBarShowImg.setSelected(!statusBarShowImg.isSelected());
                // Unlike the other switches, this one passes the image's new state straight on
                // instead of re-reading ReadSettings.
                page.setStatusBarVisible(statusBarShowImg.isSelected());
            }
        });

        // 信息
        this.rootView.findViewById(R.id.read_menu_setting_info_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoShowImg.setSelected(!infoShowImg.isSelected());
                page.toggleInfoShown();
            }
        });
    }

    /**
     * Does nothing when no dismiss listener is set.
     */
    private void notifyDismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Passes true when the stored orientation is not portrait and false when it is; the stored
     * value is read, not changed.
     */
    private void toggleOrientation() {
        boolean isLandscape = !ReadSettings.getInstance().isScreenOrientationPortrait();
        presenter.setTtsEnabled(isLandscape);
    }

    /**
     * Sends the opposite of the stored show-info flag to presenter.setFullScreen.
     */
    private void toggleInfoShown() {
        boolean showInfo = !ReadSettings.getInstance().isShowInfo();
        presenter.setFullScreen(showInfo);
    }

    private void setStatusBarVisible(boolean visible) {
        presenter.setTtsLoop(visible);
    }

    /**
     * The controller call comes before the listener in this method and in toggleScreenLeftTurn, so
     * the listener runs after the controller has been handed the new value.
     */
    private void toggleBookEdge() {
        presenter.setAutoBrightness(!ReadSettings.getInstance().isShowBookEdge());
        if (menuActionListener != null) {
            menuActionListener.onBookEdgeToggled();
        }
    }

    private void toggleScreenLeftTurn() {
        presenter.setBold(!ReadSettings.getInstance().isLeftHanded());
        if (menuActionListener != null) {
            menuActionListener.onScreenLeftTurnToggled();
        }
    }

    /**
     * Sends the opposite of the stored keep-screen-on flag.
     */
    private void toggleBackgroundLight() {
        presenter.setSettingsVisible(!ReadSettings.getInstance().isScreenOn());
    }

    private void toggleVolumeTurn() {
        presenter.setLoading(!ReadSettings.getInstance().isVolumeKeyPaging());
    }


    /**
     * Inflates and binds the whole page at once, so getRootView has a view as soon as the object
     * exists.
     */
    public ReadMenuSettingPage(ReaderMenuController presenter) {
        this.presenter = presenter;
        inflateView();
    }

    public void setMenuActionListener(MenuActionListener listener) {
        this.menuActionListener = listener;
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Returns the same inflated view on every call; the caller attaches it to its own container.
     */
    public View getRootView() {
        return rootView;
    }

    private void inflateView() {
        // Inflated with no parent, so the root gets no layout params from a container until the
        // caller adds it somewhere.
        rootView = LayoutInflater.from(AppManager.getContext()).inflate(R.layout.read_menu_setting_page2, null);

        bindTurnPageModes();
        bindToggleButtons();
    }

    /**
     * Stores the five mode buttons, marks the button for the stored mode as selected, and gives
     * each button a click handler.
     */
    private void bindTurnPageModes() {
        mode3dView = (TextView) rootView.findViewById(R.id.read_menu_turn_page_3d);
        smoothModeView = (TextView) rootView.findViewById(R.id.read_menu_turn_page_smooth);
        coverModeView = (TextView) rootView.findViewById(R.id.read_menu_turn_page_cover);
        noEffectModeView = (TextView) rootView.findViewById(R.id.read_menu_turn_page_no_effect);
        updownModeView = (TextView) rootView.findViewById(R.id.read_menu_turn_page_updown);

        syncTurnPageModeSelection();

        final ReadMenuSettingPage page = this;

        mode3dView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored mode is read again on each tap. If it already equals the tapped mode,
                // nothing happens; otherwise the stored mode's button is cleared, the tapped one
                // is selected and the controller is told. Example: stored 1, tap the cover button:
                // the smooth button is cleared, cover is selected and setPageTurnMode(MODE_COVER)
                // is sent.
                int currentMode = ReadSettings.getInstance().getPageMode();
                if (currentMode != PageTurnMode.MODE_3D.ordinal()) {
                    page.deselectTurnMode(currentMode);
                    page.mode3dView.setSelected(true);
                    page.presenter.setPageTurnMode(PageTurnMode.MODE_3D);
                }
            }
        });

        smoothModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentMode = ReadSettings.getInstance().getPageMode();
                if (currentMode != PageTurnMode.MODE_SMOOTH.ordinal()) {
                    page.deselectTurnMode(currentMode);
                    page.smoothModeView.setSelected(true);
                    page.presenter.setPageTurnMode(PageTurnMode.MODE_SMOOTH);
                }
            }
        });

        coverModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentMode = ReadSettings.getInstance().getPageMode();
                if (currentMode != PageTurnMode.MODE_COVER.ordinal()) {
                    page.deselectTurnMode(currentMode);
                    page.coverModeView.setSelected(true);
                    page.presenter.setPageTurnMode(PageTurnMode.MODE_COVER);
                }
            }
        });

        noEffectModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentMode = ReadSettings.getInstance().getPageMode();
                if (currentMode != PageTurnMode.MODE_NO_EFFECT.ordinal()) {
                    page.deselectTurnMode(currentMode);
                    page.noEffectModeView.setSelected(true);
                    page.presenter.setPageTurnMode(PageTurnMode.MODE_NO_EFFECT);
                }
            }
        });

        updownModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentMode = ReadSettings.getInstance().getPageMode();
                if (currentMode != PageTurnMode.MODE_UPDOWN.ordinal()) {
                    page.deselectTurnMode(currentMode);
                    page.updownModeView.setSelected(true);
                    page.presenter.setPageTurnMode(PageTurnMode.MODE_UPDOWN);
                }
            }
        });
    }

    /**
     * Only the matching button is set here and none is cleared, so the others keep the layout's
     * own state. A stored value with no case, such as 3, selects no button; any exception is
     * printed and swallowed, so construction still finishes.
     */
    private void syncTurnPageModeSelection() {
        try {
            int currentMode = ReadSettings.getInstance().getPageMode();
            switch (currentMode) {
                case 0: // MODE_3D
                    mode3dView.setSelected(true);
                    break;
                case 1: // MODE_SMOOTH
                    smoothModeView.setSelected(true);
                    break;
                case 2: // MODE_COVER
                    coverModeView.setSelected(true);
                    break;
                case 4: // MODE_NO_EFFECT
                    noEffectModeView.setSelected(true);
                    break;
                case 5: // MODE_UPDOWN
                    updownModeView.setSelected(true);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same case numbers as syncTurnPageModeSelection. A number with no case clears
     * nothing, and the tapped button is still selected by its caller afterwards.
     */
    private void deselectTurnMode(int modeIndex) {
        try {
            switch (modeIndex) {
                case 0: // MODE_3D
                    if (mode3dView != null) {
                        mode3dView.setSelected(false);
                    }
                    break;
                case 1: // MODE_SMOOTH
                    if (smoothModeView != null) {
                        smoothModeView.setSelected(false);
                    }
                    break;
                case 2: // MODE_COVER
                    if (coverModeView != null) {
                        coverModeView.setSelected(false);
                    }
                    break;
                case 4: // MODE_NO_EFFECT
                    if (noEffectModeView != null) {
                        noEffectModeView.setSelected(false);
                    }
                    break;
                case 5: // MODE_UPDOWN
                    if (updownModeView != null) {
                        updownModeView.setSelected(false);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the owner to react after the book-edge or left-hand switch has been forwarded
     * to the controller.
     */
    public interface MenuActionListener {
        void onScreenLeftTurnToggled();
        void onBookEdgeToggled();
    }

    /**
     * Called only from the auto-read row.
     */
    public interface DismissListener {
        void onDismiss();
    }
}
