/*
 * Shows a reader font menu as a window three quarters of the screen tall. setWindowId builds one
 * row per font from parallel arrays, marks which fonts already exist as .ttf files under an
 * external storage folder, and checks the current reading font. Tapping a usable row sets
 * selectedIndex and moves the checked box; tapping any other row starts or pauses that font's
 * download through its FontItemHolder, which writes a .tmp file and renames it to .ttf on success.
 * Handlers are registered with NetworkUtil by font code, so a rebuilt window can show live or
 * paused progress. On dismiss the chosen font goes to the ReaderMenuController and the selection
 * resets.
 */
package com.nornenex.bookread.view.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.app.ui.OnWindowStateChangedListener;
import com.nornenex.app.ui.WindowBase;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.view.autolayout.NetworkDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

public class WindowSetFont extends WindowBase
{
    /**
     * Logger configuration passed to each Logger.log call in this class; its tag is the simple
     * class name and its level is 0.
     */
    private static final LogConfig LOG = new LogConfig()
    {// LOG配置类
        @Override
        public int logLevel()
        {
            return 0;
        }

        @Override
        public String tag()
        {
            return WindowSetFont.class.getSimpleName();
        }
    };
    /**
     * Folder for font files: finished downloads are named by display name plus ".ttf", partial
     * ones by display name plus ".tmp".
     */
    private final String fontDir = Environment.getExternalStorageDirectory().getPath()
            + "/novelread/";
    private ViewGroup menuView;
    private ReaderMenuController menuController;
    private LinearLayout contentLayout;
    private View nightView;
    private ImageView closeButton = null;
    private LinearLayout fontListLayout;
    private TextView fontNameView = null;
    /**
     * Index into fontItems chosen in this session; it is applied and reset to -1 when the window
     * is dismissed.
     */
    private int selectedIndex = -1; // -1表示没有切换
    private List<ReadConfig> fontItems = new ArrayList<ReadConfig>();
    /**
     * fontNames, fontCodes, fontUrls, fontSizes and fontIcons are parallel arrays read by the same
     * index in loadFontItems, so they must keep equal length and order; index 0 is the built-in
     * system font, which has no download URL, no size text and icon -1.
     */
    private String[] fontNames = new String[] { "系统字体", "信黑体", "楷体简体", "兰亭黑简体", "隶书简体",
            "兰亭宋简体", "冬青黑", "魏碑楷体简体", "方正准雅宋", "准圆简体" };// 现在字库名称
    private String[] fontCodes = new String[] { "xtzt", "xht", "ktjt", "lthjt", "lsjt", "ltsjt",
            "dqh", "wbkt", "fzzys", "zyjt" };// 字库的缩写
    private String[] fontUrls = new String[] {
            "system_font",
            UrlConstants.FONT_DOWNLOAD_URL + "xht.ttf",
            UrlConstants.FONT_DOWNLOAD_URL + "ktjt.ttf",
            UrlConstants.FONT_DOWNLOAD_URL + "lthjt.ttf",
            UrlConstants.FONT_DOWNLOAD_URL + "lsjt.ttf",
            UrlConstants.FONT_DOWNLOAD_URL + "ltsjt.ttf",
            UrlConstants.FONT_DOWNLOAD_URL + "dqh.ttf",
            UrlConstants.FONT_DOWNLOAD_URL + "wbkt.ttf",
            UrlConstants.FONT_DOWNLOAD_URL + "fzzys.ttf",
            UrlConstants.FONT_DOWNLOAD_URL + "zyjt.ttf"
            };
    // 要下载的字体url地址

    private String[] fontSizes = new String[] { "", "2.58MB", "3.66MB", "2.29MB", "3.84MB", "16.08MB",
            "14.42MB", "4.11MB", "10.77MB", "2.88MB" };// 现有字体大小
    private int[] fontIcons = new int[] { -1, R.drawable.xht, R.drawable.ktjt, R.drawable.lthjt,
            R.drawable.lsjt, R.drawable.ltsjt, R.drawable.dqh, R.drawable.wbktjt, R.drawable.fzzys,
            R.drawable.zyjt };// 字库图片

    /**
     * Set by enableNightMode; once true, each progress callback of a running download calls
     * pauseDownload.
     */
    private boolean nightMode = false;

    public WindowSetFont(Context context)
    {
        super(context);
    }

    public WindowSetFont(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WindowSetFont(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setMenuController(ReaderMenuController menuController)
    {
        this.menuController = menuController;
    }

    /**
     * Builds the whole window, so it must run before the window is used: the row list, the views
     * and the dismiss listener are all created here.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setWindowId(int dialogId)
    {
        Logger.log(LOG, "-----------initWindow------------");
        super.setWindowId(dialogId);
        setCancelable();
        loadFontItems();
        menuView = (ViewGroup) inflater.inflate(R.layout.read_font, null);
        // Integer division runs first, so a 1000 px screen gives 1000 / 4 = 250, then 250 * 3 =
        // 750 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.getScreenHeight() / 4 * 3);
        menuView.setLayoutParams(params);
        contentLayout = (LinearLayout) menuView.findViewById(R.id.font_content_layout);
        nightView = menuView.findViewById(R.id.dialog_font_night);
        ViewTreeObserver vto = contentLayout.getViewTreeObserver();
        if (vto.isAlive())
        {
            // The night mask can only copy the content height after layout, so this listener waits
            // for the first layout pass and removes itself at once so it runs a single time.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {

                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout()
                {
                    // removeOnGlobalLayoutListener exists only from API 16; older devices must use
                    // the deprecated name.
                    if (Build.VERSION.SDK_INT < 16)
                    {
                        contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else
                    {
                        contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    nightView.setLayoutParams(new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, contentLayout.getHeight()));
                }
            });
        }
        showNightMask(ReaderSettings.getInstance().isNightMode()); // 显示夜黑黑屏
        fontListLayout = (LinearLayout) menuView.findViewById(R.id.font_list_layout);
        closeButton = (ImageView) menuView.findViewById(R.id.read_set_font_x);
        // 关闭字体设置对话框
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WindowSetFont.this.dismiss();
            }
        });

        // 判断当前阅读界面全局字体是否存在
        String tmpFont = ReadSettings.getInstance().getFontShortName();// 当前阅读界面字体
        // If the current reading font file is not found in fontDir, the system font (item 0) is
        // treated as current and preselected, so dismissing will apply it even without a tap.
        if (!FileUtils.exists(fontDir
                + ReadSettings.getInstance().getFontFileName() + ".ttf"))
        {
            tmpFont = fontItems.get(0).getContent();// 当前阅读界面字体
            selectedIndex = 0;
        }
        // Walks backwards while each addFontItem inserts at child index 0, so child i ends up
        // holding fontItems i: row 9 goes in first, row 8 is placed in front of it, and so on down
        // to row 0. The click handler relies on this to match selectedIndex against child indexes.
        for (int i = fontItems.size() - 1; i >= 0; i--)
        {
            addFontItem(fontItems.get(i), i, tmpFont);
        }
        onWindowStateChangedListener = new OnWindowStateChangedListener()
        {

            @Override
            public void onWindowDismiss(int viewId)
            {
                Logger.log(LOG, "mOnWindowStateChangedListener------->onClosed-------->id: " + viewId);
                // -1 means no row was chosen, so dismissing leaves the reading font unchanged.
                if (selectedIndex != -1)
                {
                    UmengAnalytics.onEvent(getMenuContext(),"read_set_font_" +fontCodes[selectedIndex]);
                    // The font path is built from the display title, the same name startDownload
                    // uses when it renames a finished file.
                    menuController.setBookInfo(
                            getFontDir()
                                    + fontItems.get(selectedIndex).getTitle()
                                    + ".ttf",
                            fontItems.get(selectedIndex).getTitle(),
                            fontItems.get(selectedIndex).getContent());
                    if (fontNameView != null)
                    {
                        fontNameView.setText(fontItems.get(selectedIndex)
                                .getTitle());
                    }
                    // Reset so a later dismiss does not apply the same choice again.
                    selectedIndex = -1;
                }
            }

            @Override
            public void onWindowShow(int viewId)
            {

            }
        };
        addContent(menuView);

    }

    /**
     * 加载列表项
     */
    @SuppressWarnings("deprecation")
    private void loadFontItems()
    {
        // Each ReadConfig field carries one array value: title is the display name, content the
        // code, path the URL, position the icon resource and url the size text.
        for (int i = 0; i < fontNames.length; i++)
        {
            ReadConfig fontItem = new ReadConfig();
            fontItem.setTitle(fontNames[i]);
            fontItem.setContent(fontCodes[i]);
            fontItem.setPath(fontUrls[i]);
            fontItem.setPosition(fontIcons[i]);
            fontItem.setUrl(fontSizes[i]);
            // The system font is always usable; any other font is enabled only once its .ttf file
            // exists.
            if (i == 0 || FileUtils.exists(fontDir + fontItem.getTitle() + ".ttf"))
            {
                fontItem.setEnabled(true);
            } else
            {
                fontItem.setEnabled(false);
            }
            fontItems.add(fontItem);

            // With neither a partial nor a finished file on disk, the saved progress for that code
            // is reset to 0, so the row does not show a stale paused percentage.
            if (!FileUtils.exists(fontDir + fontNames[i] + ".tmp")
                    && !FileUtils.exists(fontDir + fontNames[i] + ".ttf") && i != 0)
                NetworkUtil.saveDownloadProgress(fontCodes[i], 0L);
        }
    }

    @Override
    public void onDismissed()
    {
        super.onDismissed();

    }

    /**
     * Any exception while switching the mask is only printed, so a failure here does not stop
     * window setup.
     */
    protected void showNightMask(boolean show)
    {
        try
        {
            if (show)
                nightView.setVisibility(View.VISIBLE);
            else
                nightView.setVisibility(View.GONE);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 添加一个字体项
     */
    private void addFontItem(final ReadConfig fontItem, int position, String tmpFont)
    {
        // Inflates one row, wires its click handler, and fills the row from the item's enabled
        // state, the current font and any saved or running download for its code.
        View fontItemView = LayoutInflater.from(context).inflate(R.layout.read_font_item, null);
        final FontItemHolder holder = new FontItemHolder(fontItemView, position);
        fontItemView.setTag(holder);
        fontItemView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                FontItemHolder holder = (FontItemHolder) v.getTag();
                // Usable rows (the system font, whose icon value is -1, or any downloaded font)
                // become the selection and get the only checked box; any other row starts or
                // pauses its download through its holder.
                if (fontItem != null
                        && ((fontItem.getPosition() == -1)
                        || (fontItem.isEnabled())))
                {
                    if (holder == null)
                    {
                        return;
                    }
                    selectedIndex = holder.getPosition();
                    // Child index i matches fontItems index i because of the insertion order used
                    // in setWindowId.
                    for (int i = 0; i < fontListLayout.getChildCount(); i++)
                    {
                        if (selectedIndex == i)
                        {
                            ImageView tmp = (ImageView) fontListLayout.getChildAt(i)
                                    .findViewById(R.id.choosed_img);
                            if (tmp != null)
                            {
                                tmp.setImageResource(R.drawable.checkbox_on);
                            }
                        } else
                        {
                            ImageView tmp = (ImageView) fontListLayout.getChildAt(i)
                                    .findViewById(R.id.choosed_img);
                            if (tmp != null)
                            {
                                tmp.setImageResource(R.drawable.checkbox_off);
                            }
                        }
                    }
                } else
                {
                    if (holder != null)
                        holder.select(holder.getPosition());
                }
            }
        });
        if (fontItem != null)
        {
            // Progress saved by NetworkUtil for this font code; 0 is treated as no saved progress.
            long progress = NetworkUtil.getPausedProgress(fontItem.getContent());
            // Row 0 shows its name as text; every other row shows its icon instead.
            holder.fontImage.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            holder.fontNameText.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            holder.progressText.setVisibility(fontItem.isEnabled()? View.GONE : View.VISIBLE);
            holder.choosedImage.setVisibility(getFontItemAt(position).isEnabled()? View.VISIBLE : View.GONE);
            holder.lineView.setVisibility(View.VISIBLE);

            // Only the enabled row whose code equals the current font is marked visible, and that
            // flag drives the checked box below.
            if (tmpFont.equals(fontItem.getContent()) && fontItem.isEnabled())
            {
                fontItem.setVisible(true);
            } else
            {
                fontItem.setVisible(false);
            }

            holder.choosedImage.setImageResource(getFontItemAt(position).isVisible() ?
                    R.drawable.checkbox_on : R.drawable.checkbox_off);
            holder.fontNameText.setText(fontItem.getTitle());
            holder.fontSizeText.setText(fontItem.getUrl());
            if (position != 0)
            {
                if (position < fontItems.size())
                    holder.fontImage.setImageResource(fontItem.getPosition());
                // A row not yet downloaded shows one of three states: a live percentage when
                // NetworkUtil still holds a handler for the code, the saved paused percentage when
                // progress is nonzero but no handler is held, or a prompt to download.
                if (!fontItem.isEnabled())
                {
                    if (progress != 0) {// 有已暂停的
                        holder.progressText.setText("已暂停：" + progress + "%");
                        final HttpHandler handler = NetworkUtil.getDownloadHandler(fontItem
                                .getContent());
                        if (handler != null) {// handler不为空，说明该任务正在执行
                            holder.progressText.setText("下载中："
                                    + handler.getDownloadProgress() + "%");
                        } else {
                            holder.progressText.setText("已暂停：" + progress + "%");
                        }
                    } else {
                        final HttpHandler handler = NetworkUtil.getDownloadHandler(fontItem
                                .getContent());
                        if (handler != null) {
                            holder.progressText.setText("下载中："
                                    + handler.getDownloadProgress() + "%");
                        }else {
                            holder.progressText.setText("点击下载");
                        }
                    }
                }
            }
            // Inserting at 0 reverses the order of the calls; see the loop in setWindowId.
            fontListLayout.addView(fontItemView,0);
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside fontItems.
     */
    private ReadConfig getFontItemAt(int i)
    {
        return fontItems.get(i);
    }

    // 字体列表项
    class FontItemHolder
    {
        private ImageView fontImage = null;
        private ImageView choosedImage = null;
        private TextView fontNameText = null;
        private TextView fontSizeText = null;
        private TextView progressText = null;
        private View lineView = null;
        private int position = -1;
        /**
         * Each row holds its own FinalHttp client and handler, so rows download independently and
         * each keeps its own last percentage.
         */
        private FinalHttp http = new FinalHttp();
        private HttpHandler<File> downloadHandler = null;// http处理器，用于暂停任务
        private long downloadProgress = 0;// 下载进度
        /**
         * True means the download was paused by pauseDownload; onLoading then stops updating the
         * row text.
         */
        private boolean downloading = false;// 是否已暂停下载

        public int getPosition()
        {
            return position;
        }

        public FontItemHolder(View view, int position)
        {
            fontImage = (ImageView) view.findViewById(R.id.font_img);
            choosedImage = (ImageView) view.findViewById(R.id.choosed_img);
            fontNameText = (TextView) view.findViewById(R.id.font_name);
            fontSizeText = (TextView) view.findViewById(R.id.font_size);
            progressText = (TextView) view.findViewById(R.id.progress_txt);
            lineView = view.findViewById(R.id.line);
            this.position = position;
        }

        // 选择当前项
        public void select(int position)
        {
            // Does nothing when showNoNetworkDialog reports no network; otherwise a running
            // handler is paused, and a stopped or missing one leads to startDownload.
            if (NetworkDialogs.getInstance().showNoNetworkDialog(
                    AppManager.getCurrentActivity(), false))
            {
                // 网络不通
            } else
            {
                if (downloadHandler != null && !downloadHandler.isStop())
                {
                    // 下载中
                    pauseDownload(position);
                } else
                {
                    startDownload(position);
                }
            }
        }

        /**
         * 暂停当前下载任务
         */
        private void pauseDownload(int position)
        {
            // Stopping the handler ends in onFailure with the user-stop message, which the
            // callback skips without a toast.
            downloadHandler.stop();
            progressText.setText("已暂停：" + downloadProgress
                    + "%");
            downloading = true;
            // After unregistering, a rebuilt window finds no handler for this code and shows the
            // paused percentage instead.
            NetworkUtil.unregisterDownload(getFontItemAt(position).getContent());
        }

        /**
         * @param position 当前项在列表中的位置
         */
        public void startDownload(final int position)
        {
            // A finished file skips the download and only enables the row, keeping its current
            // checked state.
            if (FileUtils.exists(getFontDir() + getFontItemAt(position).getTitle() + ".ttf"))
            {// 文件已存在
                getFontItemAt(position).setEnabled(true);
                progressText.setVisibility(View.GONE);
                choosedImage.setVisibility(View.VISIBLE);
                choosedImage.setImageResource(getFontItemAt(position).isVisible() ?
                        R.drawable.checkbox_on : R.drawable.checkbox_off);
            } else
            {
                // 开始下载
                NetworkUtil.clearDownloadTask(getFontItemAt(position).getContent());
                downloading = false;
                // Downloads into the .tmp file, and the true argument asks FinalHttp to resume a
                // partial file; afterwards the handler is tagged with the font code and registered
                // so NetworkUtil can find it by code when addFontItem rebuilds the row.
                downloadHandler = http.download(getFontItemAt(position).getPath(),
                        getFontDir()
                                + getFontItemAt(position).getTitle()
                                + ".tmp", true, new AjaxCallBack<File>()
                {
                    @Override
                    public void onSuccess(File file)
                    {
                        onDownloaded(file);
                    }

                    @Override
                    public void onLoading(long count, long current)
                    {
                        if (nightMode)
                        {
                            pauseDownload(position);
                        }

                        if (!downloading)
                        {// 未暂停时更新进度
                            progressText.setText("下载中："
                                    + current * 100 / count + "%");
                        }
                        // Integer percentage, e.g. count 2,000,000 and current 500,000 give 25; it
                        // is stored even while paused so pauseDownload can show it.
                        downloadProgress = current * 100 / count;
                    }

                    public void onDownloaded(File file)
                    {
                        ToastUtil.show("下载完成");
                        if (file != null)
                        {
                            // Renaming .tmp to .ttf is what makes loadFontItems and startDownload
                            // treat the font as downloaded.
                            file.renameTo(new File(getFontDir()
                                    + getFontItemAt(position).getTitle() + ".ttf"));
                        }
                        NetworkUtil.unregisterDownload(getFontItemAt(position).getContent());
                        getFontItemAt(position).setEnabled(true);
                        progressText.setVisibility(View.GONE);
                        choosedImage.setVisibility(View.VISIBLE);
                        // A newly downloaded font starts unchecked; the user must tap the row to
                        // select it.
                        choosedImage.setImageResource(R.drawable.checkbox_off);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg)
                    {
                        // errorNo 0 with this message is the stop from pauseDownload, so no error
                        // toast is shown.
                        if (errorNo == 0 && "user stop download thread".equals(strMsg))
                        {

                        } else
                        {
                            // The failure text depends on whether FileUtils reports the SD card as
                            // ready.
                            if (!FileUtils.isSdcardReady())
                            {
                                ToastUtil.show("下载失败，请先插入SD卡");
                            } else
                            {
                                ToastUtil.show("下载失败");
                            }
                        }
                    }
                });
                // 记录正在下载的字体名
                downloadHandler.setFontShortName(getFontItemAt(position).getContent());
                // 注册下载事件
                NetworkUtil.registerDownload(downloadHandler);
            }
        }
    }

    /**
     * Affects only running downloads through onLoading; the night mask itself is driven by
     * showNightMask.
     */
    public void enableNightMode()
    {
        nightMode = true;
    }

    private String getFontDir()
    {
        return fontDir;
    }

    private Context getMenuContext()
    {
        return context;
    }
}
