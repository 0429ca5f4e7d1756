/*
 * Builds the reading settings panel from one inflated layout and wires its controls: a brightness
 * seek bar with step buttons and a system-brightness toggle, font size step buttons, line-spacing
 * presets plus a manual option, and a horizontal row of background swatches. Each control takes
 * its starting state from the shared ReadSettings instance and forwards changes to the
 * ReaderMenuController given to the constructor. Most handlers call that controller without a null
 * check. The constructor builds everything at once, so getRootView is usable right after
 * construction. Package-level static accessors let LineSpaceClickListener and the anonymous
 * handlers reach private fields, and manual line spacing is reported through the optional
 * ReadSettingListener.
 */
package com.nornenex.bookread.view.menu;

import android.graphics.Color;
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
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.view.autolayout.RoundImageView;

/**
 * 阅读设置界面
 * 书籍亮度、字体和背景等设置控制
 */
public class ReadSettingView {
    /**
     * 阅读菜单控制器
     */
    private ReaderMenuController presenter;
    /**
     * 监听器
     */
    private ReadSettingListener listener = null;
    private LinearLayout bgContainer;
    private BackgroundAdapter bgAdapter;

    /**
     * Swatch images indexed by row position. getView reads an entry for every row except the last,
     * whose image is left as inflated, so the array needs at least getCount() - 1 entries.
     */
    private int[] bgDrawables = {R.drawable.read_bg_0,
            R.drawable.read_bg_1, R.drawable.read_bg_2,
            R.drawable.read_bg_3, R.drawable.read_bg_4,
            R.drawable.read_bg_5, R.drawable.read_bg_6,
            R.drawable.read_bg_7, R.drawable.read_bg_8,
            R.drawable.read_bg_9, R.drawable.read_bg_10,
            R.drawable.read_bg_9};

    /**
     * Row labels loaded from a string array resource. Its length sets the number of swatch rows
     * and bounds the scroll check in initBackground.
     */
    private String[] bgNames;

    //当前字号
    private int fontSize;
    private HorizontalScrollView bgScroll;
    private View rootView;

    /**
     * Static accessors give the anonymous handlers and LineSpaceClickListener access to private
     * state. setFontSize returns the stored size so a caller can use it inline.
     */
    static int setFontSize(ReadSettingView view, int size) {
        view.fontSize = size;
        return size;
    }

    static ReaderMenuController getPresenter(ReadSettingView view) {
        return view.presenter;
    }

    static String[] getBgNames(ReadSettingView view) {
        return view.bgNames;
    }

    static BackgroundAdapter getBgAdapter(ReadSettingView view) {
        return view.bgAdapter;
    }

    static int getFontSize(ReadSettingView view) {
        return view.fontSize;
    }

    /**
     * Rebuilds every swatch row with the given index marked as selected; see populateBackgrounds.
     */
    static void refreshBackground(ReadSettingView view, int selected) {
        view.populateBackgrounds(selected);
    }

    static ReadSettingListener getListener(ReadSettingView view) {
        return view.listener;
    }

    static HorizontalScrollView getBgScroll(ReadSettingView view) {
        return view.bgScroll;
    }

    static int[] getBgDrawables(ReadSettingView view) {
        return view.bgDrawables;
    }

    /**
     * initView reads only ReadSettings and resources, not the presenter. The presenter is used
     * later, when the handlers fire.
     */
    public ReadSettingView(ReaderMenuController presenter) {
        this.presenter = presenter;
        this.initView();
    }

    /**
     * Optional: the handlers check for null, so the panel works without a listener, and a later
     * call replaces the earlier listener.
     */
    public void setListener(ReadSettingListener listener) {
        this.listener = listener;
    }

    public View getRootView() {
        return this.rootView;
    }


    /**
     * 初始化视图
     */
    private void initView() {
        // Inflated without a parent, so the caller must add getRootView() to its own container.
        // The init steps below all look up views inside this root, so it has to exist first.
        this.rootView = LayoutInflater.from(AppManager.getContext()).inflate(R.layout.read_menu_setting_page1, null);
        this.initBrightness();
        this.initFontSize();
        this.initLineSpace();
        this.initBackground();
    }

    /**
     * 初始化亮度
     */
    private void initBrightness() {

        final ReadSettingView settingView = this;
        //使用系统亮度
        final TextView sysBtn = (TextView) this.rootView.findViewById(R.id.read_menu_adjust_bright_sys_btn);
        final SeekBar bar = (SeekBar) this.rootView.findViewById(R.id.read_menu_adjust_bright_seekbar);
        // The starting position is set before the change listener is attached, so it neither
        // triggers the listener nor clears the system-brightness toggle.
        if (ReadSettings.getInstance().isNightModeEnabled()) {
            bar.setProgress(ReadSettings.getInstance().getNightBrightness());
        } else {
            bar.setProgress(ReadSettings.getInstance().getDayBrightness());
        }
        // SeekBar also calls onProgressChanged for programmatic setProgress calls, so the step
        // buttons below take this path too. Any change first turns off the system-brightness
        // toggle and has the presenter leave that mode with the new value. It then passes the
        // value to setBrightness in night mode, and otherwise to setTtsVolume.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if (sysBtn.isSelected()) {
                    sysBtn.setSelected(false);
                    ReadSettingView.getPresenter(settingView).setPageMode(false, seekBar.getProgress());
                }
                if (ReadSettings.getInstance().isNightModeEnabled()) {
                    ReadSettingView.getPresenter(settingView).setBrightness(seekBar.getProgress());
                } else {
                    ReadSettingView.getPresenter(settingView).setTtsVolume(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        this.rootView.findViewById(R.id.read_menu_adjust_bright_small).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Steps down by 5, clamped at 0. For example, progress 3 becomes 0, and at 0 the
                // value does not change, so no change callback runs.
                int pro = bar.getProgress() - 5;
                if (pro < 0) {
                    pro = 0;
                }
                bar.setProgress(pro);
            }
        });
        this.rootView.findViewById(R.id.read_menu_adjust_bright_big).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // There is no upper clamp here because SeekBar caps the value at its max, so at
                // max progress the tap changes nothing.
                bar.setProgress(bar.getProgress() + 5);
            }
        });
        // The initial state comes from isUseSystemBrightness, not from the window.
        sysBtn.setSelected(ReadSettings.getInstance().isUseSystemBrightness());
        // Toggles the button. Turning it off hands the seek bar value back through
        // setPageMode(false, ...). Turning it on passes the current window's screenBrightness,
        // truncated to int, through setPageMode(true, ...), and needs
        // AppManager.getCurrentActivity() to return an activity. Neither branch moves the seek
        // bar.
        sysBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final boolean isSelected = sysBtn.isSelected();
                sysBtn.setSelected(!isSelected);
                if (isSelected) {
                    ReadSettingView.this.presenter.setPageMode(false, bar.getProgress());
                } else {
                    ReadSettingView.this.presenter.setPageMode(true, (int) AppManager.getCurrentActivity().getWindow().getAttributes().screenBrightness);
                }
            }
        });
    }

    /**
     * 初始化字号
     */
    private void initFontSize() {
        final ReadSettingView settingView = this;

        // The bounds are read once here. The step buttons keep fontSize within [minSize, maxSize]
        // by refusing any step past either end; for example, at maxSize the plus button does
        // nothing.
        final int minSize = ReadSettings.getInstance().getMinFontSize();
        final int maxSize = ReadSettings.getInstance().getMaxFontSize();
        // The panel keeps its own working copy of the size. The step handlers update this copy and
        // the label and hand the new value to the presenter, but they do not write it back to
        // ReadSettings themselves.
        this.fontSize = ReadSettings.getInstance().getFontSize();

        final TextView fontSizeText = (TextView) this.rootView.findViewById(R.id.read_menu_adjust_font_size_txt);
        fontSizeText.setText(this.fontSize + "");
        this.rootView.findViewById(R.id.read_menu_adjust_font_size_small).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Steps only while settings may change (isPageTurnEnabled). The new size goes to
                // the presenter's setTtsSpeed after the label shows it.
                if (ReadSettingView.getPresenter(settingView).getSettings().isPageTurnEnabled() && ReadSettingView.getFontSize(settingView) > minSize) {
                    ReadSettingView.setFontSize(settingView, ReadSettingView.getFontSize(settingView) - 1);
                    fontSizeText.setText(ReadSettingView.getFontSize(settingView) + "");
                    ReadSettingView.getPresenter(settingView).setTtsSpeed(ReadSettingView.getFontSize(settingView));
                }

            }
        });
        this.rootView.findViewById(R.id.read_menu_adjust_font_size_big).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Mirror of the minus button: it steps up by one, and only while the size is below
                // maxSize.
                if (ReadSettingView.getPresenter(settingView).getSettings().isPageTurnEnabled() && ReadSettingView.getFontSize(settingView) < maxSize) {
                    ReadSettingView.setFontSize(settingView, ReadSettingView.getFontSize(settingView) + 1);
                    fontSizeText.setText(ReadSettingView.getFontSize(settingView) + "");
                    ReadSettingView.getPresenter(settingView).setTtsSpeed(ReadSettingView.getFontSize(settingView));
                }
            }
        });
        // Only acts while settings may change (isPageTurnEnabled).
        this.rootView.findViewById(R.id.read_menu_adjust_font_style_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ReadSettingView.getPresenter(settingView).getSettings().isPageTurnEnabled()) {
                    ReadSettingView.getPresenter(settingView).refreshPage();
                }
            }
        });
    }

    /**
     * 初始化行间距和边距（自定义行间距）
     */
    private void initLineSpace() {
        final TextView manualText = (TextView) this.rootView.findViewById(R.id.read_menu_adjust_linespace_manual);
        final ImageView denseIcon = (ImageView) this.rootView.findViewById(R.id.read_menu_adjust_linespace_dense);
        final ImageView middleIcon = (ImageView) this.rootView.findViewById(R.id.read_menu_adjust_linespace_middle);
        final ImageView sparseIcon = (ImageView) this.rootView.findViewById(R.id.read_menu_adjust_linespace_sparse);
        // The four current spacing values pick the initial highlight. A preset icon is selected
        // only when all four equal that preset; otherwise the manual option is selected, so
        // exactly one option starts highlighted. The checks run dense, middle, sparse, and the
        // first full match wins.
        final int userPageMargin = ReadSettings.getInstance().getLineSpacing();
        final int userTextPadding = ReadSettings.getInstance().getParagraphSpacing();
        final int userPaddingBottom = ReadSettings.getInstance().getLeftRightSpacing();
        final int userPaddingTop = ReadSettings.getInstance().getUpDownSpacing();
        if (userPageMargin == ReadSettings.denseLineSpace && userTextPadding == ReadSettings.denseParagraphSpace && userPaddingBottom == ReadSettings.presetLeftRightSpace && userPaddingTop == ReadSettings.presetUpDownSpace) {
            denseIcon.setSelected(true);
        } else if (userPageMargin == ReadSettings.middleLineSpace && userTextPadding == ReadSettings.middleParagraphSpace && userPaddingBottom == ReadSettings.presetLeftRightSpace && userPaddingTop == ReadSettings.presetUpDownSpace) {
            middleIcon.setSelected(true);
        } else if (userPageMargin == ReadSettings.sparseLineSpace && userTextPadding == ReadSettings.sparseParagraphSpace && userPaddingBottom == ReadSettings.presetLeftRightSpace && userPaddingTop == ReadSettings.presetUpDownSpace) {
            sparseIcon.setSelected(true);
        } else {
            manualText.setSelected(true);
        }
        // Unlike the preset icons, a tap here changes no settings and does not reload the book. It
        // only moves the highlight, and it calls onManualLineSpace on every allowed tap, even when
        // manual is already selected.
        manualText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ReadSettingView.getPresenter(ReadSettingView.this).getSettings().isPageTurnEnabled()) {
                    if (!manualText.isSelected()) {
                        denseIcon.setSelected(false);
                        middleIcon.setSelected(false);
                        sparseIcon.setSelected(false);
                        manualText.setSelected(true);
                    }
                    if (ReadSettingView.getListener(ReadSettingView.this) != null) {
                        ReadSettingView.getListener(ReadSettingView.this).onManualLineSpace();
                    }
                }
            }
        });
        // Each option gets its own handler. LineSpaceClickListener takes the middle icon as its
        // first view argument, so the order differs from the other constructor.
        denseIcon.setOnClickListener(new TurnModeClickListener(this, denseIcon, middleIcon, sparseIcon, manualText));
        middleIcon.setOnClickListener(new LineSpaceClickListener(this, middleIcon, denseIcon, sparseIcon, manualText));
        sparseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as LineSpaceClickListener, using the sparse paragraph and line
                // spacings. The tap is ignored when settings are locked or sparse is already
                // selected. Otherwise it updates all four highlights, writes the preset margins
                // and the sparse spacings, and then reloads the book.
                if (ReadSettingView.getPresenter(ReadSettingView.this).getSettings().isPageTurnEnabled() && !sparseIcon.isSelected()) {
                    denseIcon.setSelected(false);
                    middleIcon.setSelected(false);
                    sparseIcon.setSelected(true);
                    manualText.setSelected(false);
                    ReadSettings.getInstance().setLeftRightSpacing(ReadSettings.presetLeftRightSpace);
                    ReadSettings.getInstance().setUpDownSpacing(ReadSettings.presetUpDownSpace);
                    ReadSettings.getInstance().setParagraphSpacing(ReadSettings.sparseParagraphSpace);
                    ReadSettings.getInstance().setLineSpacing(ReadSettings.sparseLineSpace);
                    ReadSettingView.getPresenter(ReadSettingView.this).reloadBook();
                }
            }
        });
    }

    /**
     * 初始化几种阅读背景
     */
    private void initBackground() {
        // Maps the stored mode number to its row position, because rows are not in mode order. For
        // example, mode 1 shows at position 2 and mode 5 at position 10, and any mode outside
        // 0..10 maps to 11. The click handler in BackgroundAdapter applies the inverse mapping, so
        // both switches must change together.
        int bgId = ReadSettings.getInstance().getCurrentMode();
        switch (bgId) {
            case 0:
                bgId = 0;
                break;
            case 1:
                bgId = 2;
                break;
            case 2:
                bgId = 6;
                break;
            case 3:
                bgId = 7;
                break;
            case 4:
                bgId = 3;
                break;
            case 5:
                bgId = 10;
                break;
            case 6:
                bgId = 1;
                break;
            case 7:
                bgId = 8;
                break;
            case 8:
                bgId = 9;
                break;
            case 9:
                bgId = 5;
                break;
            case 10:
                bgId = 4;
                break;
            default:
                bgId = 11;
                break;
        }

        // bgNames and bgContainer must be set before populateBackgrounds, which reads both.
        bgNames = AppManager.getContext().getResources().getStringArray(R.array.read_bg_text);
        bgContainer = (LinearLayout) this.rootView.findViewById(R.id.read_menu_bg);
        bgScroll = (HorizontalScrollView) this.rootView.findViewById(R.id.read_bg_srollView);
        populateBackgrounds(bgId);
        // Width of one swatch in pixels, from 55dp and the display density; for example, at
        // density 2.0 it is 110 px.
        final int itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, AppManager.getContext().getResources().getDisplayMetrics());
        final int selected = bgId;
        final ReadSettingView settingView = this;

        // Posted to the view's message queue so the scroll runs after the scroll view has been
        // attached and laid out.
        bgScroll.post(new Runnable() {
            @Override
            public void run() {

                // Positions 0 to 4 stay at the start of the row. A later selection scrolls so the
                // chosen swatch sits about two items from the left edge; for example, selected 7
                // scrolls by itemWidth * 5. The length check skips the scroll for a position past
                // the last row.
                if (selected > 4 && selected < getBgNames(settingView).length) {
                    getBgScroll(settingView).scrollTo(itemWidth * (selected - 2), 0);
                }
            }
        });
    }

    /**
     * 填充背景视图
     * @param selected 选中的背景序号
     */
    private void populateBackgrounds(final int selected) {
        // Clears and re-inflates every row on each call, passing a null convertView, so earlier
        // row views and their handlers are dropped rather than reused. The adapter is created once
        // and kept, since only its selected index changes between calls.
        bgContainer.removeAllViews();
        if (this.bgAdapter == null) {
            this.bgAdapter = new BackgroundAdapter();
        }
        this.bgAdapter.setSelectedIndex(selected);
        for (int i = 0; i < this.bgNames.length; ++i) {
            this.bgContainer.addView(this.bgAdapter.getView(i, null, null));
        }
    }

    /**
     * Per-row view references plus the row's position. The holder is stored as the tag of both the
     * row and its image, so the shared click handler can read which row was tapped.
     */
    class BgItemHolder {
        RoundImageView image;

        TextView text;

        int position;
        TextView selectMark;
        TextView divider;
    }

    /**
     * populateBackgrounds calls getView directly for each position to build the rows. The same
     * instance is also handed to the presenter's bindAdapter.
     */
    private class BackgroundAdapter extends BaseAdapter {

        /**
         * The row position that gets the selection mark; a value outside the row range marks no
         * row.
         */
        private int selectedIndex;

        private BackgroundAdapter() {
        }

        public void setSelectedIndex(final int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }


        /**
         * Besides notifying observers, this rebuilds the rows with index 11 marked, which is the
         * position used for modes outside the preset mapping.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            refreshBackground(ReadSettingView.this, 11);
        }

        @Override
        public int getCount() {
            return getBgNames(ReadSettingView.this).length;
        }

        @Override
        public Object getItem(final int position) {
            // No item objects are kept; rows are built from bgNames and bgDrawables by position.
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            BgItemHolder holder;
            // populateBackgrounds always passes null, so this branch runs for each row; the else
            // branch only serves callers that recycle views.
            if (convertView == null) {
                holder = new BgItemHolder();
                convertView = LayoutInflater.from(AppManager.getContext()).inflate(R.layout.read_background_item, null);
                holder.image = (RoundImageView) convertView.findViewById(R.id.read_bg_img);

                holder.text = (TextView) convertView.findViewById(R.id.read_bg_text);
                holder.selectMark = (TextView) convertView.findViewById(R.id.read_bg_select);
                holder.divider = (TextView) convertView.findViewById(R.id.read_bg_divide_right);

                //设置背景颜色监听
                holder.image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        // Reads the position from the holder tag at tap time, so it reflects the
                        // last bind of this row.
                        final BgItemHolder tag = (BgItemHolder) view.getTag();
                        // A tap on position 11 does not move the highlight here. Any other tap
                        // rebuilds the rows with the tapped position marked; that replaces the
                        // tapped view, but the handler finishes with the tag it already read.
                        if (tag.position != 11) {
                            refreshBackground(ReadSettingView.this, tag.position);
                        }
                        int bgMode;
                        // Inverse of the mapping in initBackground. For example, position 2 gives
                        // mode 1 and position 10 gives mode 5, and any position past 10 gives 11.
                        switch (tag.position) {
                            case 0:
                                bgMode = 0;
                                break;
                            case 1:
                                bgMode = 6;
                                break;
                            case 2:
                                bgMode = 1;
                                break;
                            case 3:
                                bgMode = 4;
                                break;
                            case 4:
                                bgMode = 10;
                                break;
                            case 5:
                                bgMode = 9;
                                break;
                            case 6:
                                bgMode = 2;
                                break;
                            case 7:
                                bgMode = 3;
                                break;
                            case 8:
                                bgMode = 7;
                                break;
                            case 9:
                                bgMode = 8;
                                break;
                            case 10:
                                bgMode = 5;
                                break;
                            default:
                                bgMode = 11;
                                break;
                        }
                        // Mode 11 hands the adapter to the presenter through bindAdapter, after
                        // checking the presenter for null. Every preset mode is applied directly
                        // with setBackgroundColor.
                        if (bgMode == 11) {
                            if (getPresenter(ReadSettingView.this) != null) {
                                getPresenter(ReadSettingView.this).bindAdapter(getBgAdapter(ReadSettingView.this), bgMode);
                            }
                        } else {
                            getPresenter(ReadSettingView.this).setBackgroundColor(bgMode);
                        }
                    }
                });
                holder.image.setTag(holder);
                convertView.setTag(holder);
            } else {
                holder = (BgItemHolder) convertView.getTag();
            }
            // Updated on every bind, including for reused views, so the tag always matches the row
            // being shown.
            holder.position = position;
            if (position == this.selectedIndex) {
                holder.selectMark.setSelected(true);
            } else {
                holder.selectMark.setSelected(false);
            }
            // Positions 4 and 5 get light label text and every other row gets black; the last row
            // then overrides this with grey.
            if (position != 4 && position != 5) {
                holder.text.setTextColor(Color.parseColor("#000000"));
            } else {
                holder.text.setTextColor(Color.parseColor("#f4f4f4"));
            }
            // The last row hides its divider and never gets an image from bgDrawables, so it keeps
            // whatever the item layout supplies.
            if (position == this.getCount() - 1) {
                holder.divider.setVisibility(View.GONE);
                holder.text.setTextColor(0xff666666);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
                holder.image.setImageResource(getBgDrawables(ReadSettingView.this)[position]);
            }
            holder.text.setText(getBgNames(ReadSettingView.this)[position]);
            return convertView;
        }
    }

    /**
     * Callbacks to the panel's host. onManualLineSpace fires on each allowed tap of the manual
     * spacing option.
     */
    public interface ReadSettingListener {
        void onManualLineSpace();

        void onBackgroundChanged();
    }
}
