/*
 * Builds the reader's settings window: a two-page pager in the bottom bar, whose first page holds
 * the brightness, font size, line spacing and background controls and whose second page comes from
 * ReadMenuSettingPage. Each control's starting state is read from the ReadSettings singleton when
 * setWindowId runs, and its click or drag handlers pass changes on to the ReaderMenuController or
 * write them back into ReadSettings. The background strip is a plain LinearLayout that an internal
 * adapter fills by hand, rebuilding every item whenever the selection changes. setMenuController
 * has to be called before setWindowId, because the second page is handed the controller when it is
 * built there.
 */
package com.nornenex.bookread.view.menu;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.app.ui.WindowBase;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.account.Logger;
import com.nornenex.view.autolayout.RoundImageView;

public class WindowSettings extends WindowBase {
    /**
     * Tag and level handed to Logger for this window's log lines; the tag follows the class's
     * simple name.
     */
    private static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public String tag() {
            return WindowSettings.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * Per-item view references for the background strip, kept as the tag of both the item view and
     * its image so that click handlers can recover them.
     */
    class ViewHolder {
        RoundImageView image;
        TextView titleView;
        TextView selectView;
        TextView dividerView;
        /**
         * Index of the item this holder currently shows; getView rewrites it on every call, and
         * the image's click handler reads it back to learn which background was tapped.
         */
        int position;
    }

    /**
     * Produces the item views for the background strip. It is never attached to an AdapterView:
     * populateBackgroundViews calls getView itself for each index and adds the results to
     * bgContainer.
     */
    private class BackgroundAdapter extends BaseAdapter {

        /**
         * Index to show as selected; getView compares each position against it, so a value outside
         * 0..count-1 leaves no item marked.
         */
        private int selectedPosition;

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            populateBackgroundViews(11);
        }

        @Override
        public int getCount() {
            // The item count follows the string array of names, so names and drawables must stay
            // aligned index by index.
            return bgNames.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();
                view = LayoutInflater.from(AppManager.getContext()).inflate(R.layout.read_background_item,null);
                holder.image = (RoundImageView)view.findViewById(R.id.read_bg_img);
                holder.titleView = (TextView)view.findViewById(R.id.read_bg_text);
                holder.selectView = (TextView)view.findViewById(R.id.read_bg_select);
                holder.dividerView = (TextView)view.findViewById(R.id.read_bg_divide_right);
                // Looks the tapped item up through the image's tag instead of capturing position,
                // because the holder's position is rewritten on each getView call.
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder holder1 = (ViewHolder)v.getTag();

                        // Tapping any item except index 11 rebuilds the strip with that item
                        // selected before the mode is applied.
                        if (holder1.position != 11) {
                            populateBackgroundViews(holder1.position);
                        }

                        // map the list position to the reading mode id
                        int modeId;
                        // This table is the inverse of the one in initBackgroundControls: list
                        // position 3 maps to mode 4, and mode 4 maps back to position 3, so a mode
                        // chosen here is marked again when the window next opens.
                        switch (holder1.position){
                            case 0:
                                modeId = 0;
                                break;
                            case 1:
                                modeId = 6;
                                break;
                            case 2:
                                modeId = 1;
                                break;
                            case 3:
                                modeId = 4;
                                break;
                            case 4:
                                modeId = 10;
                                break;
                            case 5:
                                modeId = 9;
                                break;
                            case 6:
                                modeId = 2;
                                break;
                            case 7:
                                modeId = 3;
                                break;
                            case 8:
                                modeId = 7;
                                break;
                            case 9:
                                modeId = 8;
                                break;
                            case 10:
                                modeId = 5;
                                break;
                            default:
                                modeId = 11;
                        }

                        // Mode 11 comes from the default branch, i.e. the final item; it hands the
                        // adapter to the controller instead of applying a colour.
                        if (modeId == 11) {
                            if (null != menuController) {
                                menuController.bindAdapter(backgroundAdapter, modeId);
                            }
                        } else {
                            menuController.setBackgroundColor(modeId);
                        }
                    }
                });
                // Tagging the image as well as the item view lets the click handler reach the
                // holder from the view it receives.
                holder.image.setTag(holder);
                view.setTag(holder);
            }else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.position = position;
            // Selection is shown only through the selected state of selectView; the layout decides
            // how that state looks.
            if(position == selectedPosition) {
                holder.selectView.setSelected(true);
            } else {
                holder.selectView.setSelected(false);
            }
            // Positions 4 and 5 get a near-white title, the others black.
            if (position == 4 || position == 5){
                holder.titleView.setTextColor(Color.parseColor("#f4f4f4"));
            } else {
                holder.titleView.setTextColor(Color.parseColor("#000000"));
            }

            // The last item hides its right-hand divider, gets a grey title that overrides the
            // colour set above, and keeps whatever image its layout defines.
            if (position == getCount() - 1) {
                holder.dividerView.setVisibility(View.GONE);
                holder.titleView.setTextColor(0xff666666);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);

                // bgDrawables is indexed for every position except the last, so the name array may
                // have at most one entry more than bgDrawables.
                holder.image.setImageResource(bgDrawables[position]);
            }
            holder.titleView.setText(bgNames[position]);
            return view;
        }
    }

    /**
     * Receives every change made in this window; most handlers call it without a null check, so it
     * must be set before the user can interact.
     */
    private ReaderMenuController menuController;
    private View menuView;
    /**
     * Current font size shown in the text view; it is loaded from ReadSettings in initFontControls
     * and then changed only by the two size buttons.
     */
    private int fontSize;
    private LinearLayout bgContainer;
    private HorizontalScrollView bgScrollView;
    /**
     * Background names from a string resource; their count drives both getCount and the loop in
     * populateBackgroundViews.
     */
    private String[] bgNames;
    private BackgroundAdapter backgroundAdapter;
    /**
     * Image per background position, read by getView for every position but the last.
     */
    private int[] bgDrawables = {
            R.drawable.read_bg_0,
            R.drawable.read_bg_1,
            R.drawable.read_bg_2,
            R.drawable.read_bg_3,
            R.drawable.read_bg_4,
            R.drawable.read_bg_5,
            R.drawable.read_bg_6,
            R.drawable.read_bg_7,
            R.drawable.read_bg_8,
            R.drawable.read_bg_9,
            R.drawable.read_bg_10,
            R.drawable.read_bg_9};

    public WindowSettings(Context context) {
        super(context);
    }

    public WindowSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowSettings(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must come before setWindowId, since the second page is constructed there with whatever
     * controller is set at that moment.
     */
    public void setMenuController(ReaderMenuController menuController) {
        this.menuController = menuController;
    }

    @Override
    public void setWindowId(int windowId) {
        Logger.log(logger, "-----------initWindow------------");
        super.setWindowId(windowId);
        setCancelable();
        // Every init method below looks its views up in menuView, so this inflation must come
        // first.
        menuView = LayoutInflater.from(AppManager.getContext()).inflate(R.layout.read_menu_setting_page1, null);
        initBrightnessControls();
        initFontControls();
        initLineSpaceControls();
        initBackgroundControls();
        // The second page (turn modes, toggles, auto-read) lies beside this one in a
        // SettingViewPager, which leaves drags on the background strip to that strip. Its
        // auto-read button closes this window and starts auto turning.
        ReadMenuSettingPage secondPage = new ReadMenuSettingPage(menuController);
        secondPage.setDismissListener(new ReadMenuSettingPage.DismissListener() {
            @Override
            public void onDismiss() {
                dismiss();
                menuController.setVoiceEnabled(false);
            }
        });
        // The two pages are built once, up front; the pager adapter only adds or removes these
        // same views and never creates new ones.
        final View[] pages = {menuView, secondPage.getRootView()};
        SettingViewPager pager = new SettingViewPager(AppManager.getContext());
        // instantiateItem returns the page view itself as the key, which is why isViewFromObject
        // can compare the two by identity.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The pager becomes the bottom bar content only after both pages are fully wired.
        setBottomBarView(pager);
    }

    private void initBrightnessControls() {
        // The seek bar and the auto-brightness button update each other: a drag switches off auto
        // mode, and toggling the button sends either the seek bar value or the window's current
        // brightness to setPageMode.
        final SeekBar seekBar = (SeekBar)menuView.findViewById(R.id.read_menu_adjust_bright_seekbar);
        final TextView sysButton = (TextView)menuView.findViewById(R.id.read_menu_adjust_bright_sys_btn);
        {
            // The start value is read from the same isNightModeEnabled branch that the listener uses to
            // write changes back.
            if (ReadSettings.getInstance().isNightModeEnabled()) {
                seekBar.setProgress(ReadSettings.getInstance().getNightBrightness());
            } else {
                seekBar.setProgress(ReadSettings.getInstance().getDayBrightness());
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {

                //拖动进度条必须变更为非自动调节
                if (sysButton.isSelected()) {
                    sysButton.setSelected(false);
                    menuController.setPageMode(false, seekBar1.getProgress());
                }

                // One seek bar drives setBrightness or setTtsVolume depending on isNightModeEnabled.
                if (ReadSettings.getInstance().isNightModeEnabled()) {
                    menuController.setBrightness(seekBar1.getProgress());
                } else {
                    menuController.setTtsVolume(seekBar1.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar1) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar1) {

            }
        });
        menuView.findViewById(R.id.read_menu_adjust_bright_small).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps down by 5 and clamps at 0; setProgress then fires onProgressChanged, so
                // the same listener pushes the new value to the controller.
                int progress = seekBar.getProgress() - 5;
                if (progress < 0) {
                    progress = 0;
                }
                seekBar.setProgress(progress);
            }
        });
        menuView.findViewById(R.id.read_menu_adjust_bright_big).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No upper clamp is applied here; SeekBar.setProgress caps the value at the bar's
                // maximum, e.g. 98 + 5 on a bar with max 100 gives 100.
                int progress = seekBar.getProgress() + 5;
                seekBar.setProgress(progress);
            }
        });
        // The button's selected state stands for system brightness being in use, loaded from
        // ReadSettings.
        sysButton.setSelected(ReadSettings.getInstance().isUseSystemBrightness());
        sysButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read before it is flipped: if auto was on it turns off and the seek
                // bar value is passed on, otherwise auto turns on and the window's float
                // screenBrightness is truncated by the int cast before it is passed.
                boolean isAutoMode = sysButton.isSelected();
                sysButton.setSelected(!isAutoMode);
                if (isAutoMode) {
                    menuController.setPageMode(false, seekBar.getProgress());
                } else {
                    menuController.setPageMode(true, (int)AppManager.getCurrentActivity().getWindow().getAttributes().screenBrightness);
                }
            }
        });
    }

    private void initFontControls() {
        // Bounds for the two size buttons, read once when the window is built.
        final int smallFontSize = ReadSettings.getInstance().getMinFontSize();
        final int bigFontSize = ReadSettings.getInstance().getMaxFontSize();
        fontSize = ReadSettings.getInstance().getFontSize();
        final TextView fontSizeText = (TextView) menuView.findViewById(R.id.read_menu_adjust_font_size_txt);
        // Concatenating with an empty string turns the int into text; passing the int directly to
        // setText would treat it as a resource id.
        fontSizeText.setText("" + fontSize);
        menuView.findViewById(R.id.read_menu_adjust_font_size_small).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuController.getSettings().isPageTurnEnabled()) {
                    // fontSize moves by 1 within smallFontSize..bigFontSize, and only while
                    // isPageTurnEnabled is true. The field keeps the value between clicks, and its
                    // start value from getFontSize is not clamped.
                    if (fontSize > smallFontSize) {
                        --fontSize;
                        fontSizeText.setText("" + fontSize);
                        menuController.setTtsSpeed(fontSize);
                    }
                }
            }
        });
        menuView.findViewById(R.id.read_menu_adjust_font_size_big).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuController.getSettings().isPageTurnEnabled()) {
                    if (fontSize < bigFontSize) {
                        ++fontSize;
                        fontSizeText.setText("" + fontSize);
                        menuController.setTtsSpeed(fontSize);
                    }
                }
            }
        });
        // Only acts while isPageTurnEnabled is true, like the size buttons.
        menuView.findViewById(R.id.read_menu_adjust_font_style_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuController.getSettings().isPageTurnEnabled()) {
                    menuController.refreshPage();
                }
            }
        });
    }

    /**
     * Four mutually exclusive options; each handler keeps exactly one of the four views selected.
     */
    private void initLineSpaceControls() {
        final TextView manualView = (TextView)menuView.findViewById(R.id.read_menu_adjust_linespace_manual);
        final ImageView denseView = (ImageView)menuView.findViewById(R.id.read_menu_adjust_linespace_dense);
        final ImageView middleView = (ImageView)menuView.findViewById(R.id.read_menu_adjust_linespace_middle);
        final ImageView sparseView = (ImageView)menuView.findViewById(R.id.read_menu_adjust_linespace_sparse);
        {
            // A preset counts as active only when line, paragraph, left-right and up-down spacing
            // all equal its values; the first match wins, and anything else marks the manual
            // option.
            int margin = ReadSettings.getInstance().getLineSpacing();
            int gap = ReadSettings.getInstance().getParagraphSpacing();
            int bottomPadding = ReadSettings.getInstance().getLeftRightSpacing();
            int topPadding = ReadSettings.getInstance().getUpDownSpacing();
            if (margin == ReadSettings.denseLineSpace &&
                gap == ReadSettings.denseParagraphSpace &&
                bottomPadding == ReadSettings.presetLeftRightSpace &&
                topPadding == ReadSettings.presetUpDownSpace) {
                denseView.setSelected(true);
            } else if (margin == ReadSettings.middleLineSpace &&
                    gap == ReadSettings.middleParagraphSpace &&
                    bottomPadding == ReadSettings.presetLeftRightSpace &&
                    topPadding == ReadSettings.presetUpDownSpace) {
                middleView.setSelected(true);
            } else if (margin == ReadSettings.sparseLineSpace &&
                    gap == ReadSettings.sparseParagraphSpace &&
                    bottomPadding == ReadSettings.presetLeftRightSpace &&
                    topPadding == ReadSettings.presetUpDownSpace) {
                sparseView.setSelected(true);
            } else {
                manualView.setSelected(true);
            }
        }
        // Unlike the presets, this handler runs its actions even when manual is already selected,
        // and it writes no spacing values.
        manualView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuController.getSettings().isPageTurnEnabled()) {
                    if (!manualView.isSelected()) {
                        denseView.setSelected(false);
                        middleView.setSelected(false);
                        sparseView.setSelected(false);
                        manualView.setSelected(true);
                    }
                    menuController.showCatalog();

                    // Records an analytics event under the name read_linespace.
                    com.nornenex.thirdplatform.share.UmengAnalytics.onEvent(context, "read_linespace");
                }
            }
        });
        // Clicking an already selected preset does nothing, which avoids a needless reload.
        denseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuController.getSettings().isPageTurnEnabled()) {
                    if (!denseView.isSelected()) {
                        denseView.setSelected(true);
                        middleView.setSelected(false);
                        sparseView.setSelected(false);
                        manualView.setSelected(false);

                        //设置行间距
                        ReadSettings.getInstance().setLeftRightSpacing(ReadSettings.presetLeftRightSpace);
                        ReadSettings.getInstance().setUpDownSpacing(ReadSettings.presetUpDownSpace);
                        ReadSettings.getInstance().setParagraphSpacing(ReadSettings.denseParagraphSpace);
                        ReadSettings.getInstance().setLineSpacing(ReadSettings.denseLineSpace);

                        // Called after all four spacing values are written, so the reload lays the
                        // book out with the new preset.
                        menuController.reloadBook();
                    }
                }
            }
        });
        middleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuController.getSettings().isPageTurnEnabled()) {
                    if (!middleView.isSelected()) {
                        denseView.setSelected(false);
                        middleView.setSelected(true);
                        sparseView.setSelected(false);
                        manualView.setSelected(false);

                        //设置行间距
                        ReadSettings.getInstance().setLeftRightSpacing(ReadSettings.presetLeftRightSpace);
                        ReadSettings.getInstance().setUpDownSpacing(ReadSettings.presetUpDownSpace);
                        ReadSettings.getInstance().setParagraphSpacing(ReadSettings.middleParagraphSpace);
                        ReadSettings.getInstance().setLineSpacing(ReadSettings.middleLineSpace);

                        menuController.reloadBook();
                    }
                }
            }
        });

        sparseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuController.getSettings().isPageTurnEnabled()) {
                    if (!sparseView.isSelected()) {
                        denseView.setSelected(false);
                        middleView.setSelected(false);
                        sparseView.setSelected(true);
                        manualView.setSelected(false);

                        //设置行间距
                        ReadSettings.getInstance().setLeftRightSpacing(ReadSettings.presetLeftRightSpace);
                        ReadSettings.getInstance().setUpDownSpacing(ReadSettings.presetUpDownSpace);
                        ReadSettings.getInstance().setParagraphSpacing(ReadSettings.sparseParagraphSpace);
                        ReadSettings.getInstance().setLineSpacing(ReadSettings.sparseLineSpace);

                        menuController.reloadBook();
                    }
                }
            }
        });
    }

    private void initBackgroundControls(){
        // Maps the stored reading mode to the strip position to mark selected, e.g. mode 9 gives
        // position 5.
        int type = ReadSettings.getInstance().getCurrentMode();
        // map the reading mode id to the list position
        int typeId;
        switch (type){
            case 0:
                typeId = 0;
                break;
            case 1:
                typeId = 2;
                break;
            case 2:
                typeId = 6;
                break;
            case 3:
                typeId = 7;
                break;
            case 4:
                typeId = 3;
                break;
            case 5:
                typeId = 10;
                break;
            case 6:
                typeId = 1;
                break;
            case 7:
                typeId = 8;
                break;
            case 8:
                typeId = 9;
                break;
            case 9:
                typeId = 5;
                break;
            case 10:
                typeId = 4;
                break;
            default:
                // Any mode outside 0..10 selects position 11, the last item.
                typeId = 11;// 自定义背景
        }

        // init衬底背景布局
        bgNames = AppManager.getContext().getResources().getStringArray(R.array.read_bg_text);

        bgContainer = (LinearLayout) menuView.findViewById(R.id.read_menu_bg);
        bgScrollView = (HorizontalScrollView) menuView.findViewById(R.id.read_bg_srollView);
        populateBackgroundViews(typeId);

        // Width of one strip item in pixels, assuming items are 55dp wide; at density 2.0 this is
        // 110.
        final int itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, AppManager.getContext().getResources().getDisplayMetrics());

        final int selectedIndex = typeId;

        // Posted so that it runs after the strip has been laid out; before layout the scroll view
        // has no content width to scroll within.
        bgScrollView.post(new Runnable() {

            @Override
            public void run() {
                // Items 0 to 4 are left at the start; a later selection scrolls so that two items
                // stay to its left, e.g. index 8 at 110px per item scrolls to 660px.
                if (selectedIndex > 4 && selectedIndex < bgNames.length) {
                    bgScrollView.scrollTo(itemWidth*(selectedIndex-2),0);
                }
            }
        });
    }

    /**
     * Rebuilds every strip item from scratch with the given index marked, which is how selection
     * changes are shown; it needs bgContainer and bgNames set first, so it must not run before
     * initBackgroundControls.
     */
    private void populateBackgroundViews(int selectedPosition) {

        // Old items are removed first, otherwise each rebuild would append a second full set.
        bgContainer.removeAllViews();
        if(backgroundAdapter == null) {
            backgroundAdapter = new BackgroundAdapter();
        }
        backgroundAdapter.setSelectedPosition(selectedPosition);
        int count = bgNames.length;
        for(int i = 0; i < count; i++) {
            // A null convertView forces a new inflated item, and a null parent is fine because
            // getView does not use it.
            View view = backgroundAdapter.getView(i, null,null);
            bgContainer.addView(view);
        }

    }

}
