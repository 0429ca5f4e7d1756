/*
 * Shows the table of contents of a locally stored book (txt, umd or epub) and opens the reader at
 * the chapter the user taps. The constructor takes the file path, title and type from the hosting
 * activity's intent. The first call to either list method runs loadChapters on a background task,
 * and refreshChapters then fills the list on the UI thread. For a txt book with no chapters and no
 * chapter cache, scanTextChapters reads the text on its own thread, finds headings, sends progress
 * messages to the supplied handler, which handleMessage interprets, and saves the result. Two
 * lists are kept: chapterList in file order and sortedChapters as its reverse, and showBookmark
 * selects which one the adapter shows and how a tap maps back to a chapter index.
 */
package com.nornenex.bookdir;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookread.page.BookMarkController;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.bookread.loader.BackgroundTask;
import com.nornenex.bookread.loader.ChapterFileLoader;
import com.nornenex.bookread.loader.CharsetDetector;
import com.nornenex.bookread.loader.EpubBookLoader;
import com.nornenex.bookread.loader.LineCountingReader;
import com.nornenex.bookread.loader.LoaderManager;
import com.nornenex.bookread.loader.NcxParser;
import com.nornenex.bookread.loader.UmdBookParser;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.UserSession;
import com.nornenex.account.FileUtils;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.XmlParser;
import com.nornenex.view.autolayout.LoadingDialog;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class LocalBookDirView implements View.OnClickListener
{
    private Activity activity = null;
    private View rootView = null;
    private Handler  handler       =  null;
    private ChapterAdapter adapter = null;
    private String filePath;
    private String bookName;
    private String fileType;
    private List<ReadParams> chapterList; // 保存章节名及开始位置
    private List<ReadParams> sortedChapters = new ArrayList<ReadParams>();//排序后的目录
    private ImageView sortButton = null;
    /**
     * Starts true, and each tap on the sort button flips it. True shows chapterList through
     * showBookmarkList; false shows the reversed sortedChapters through showChapterList.
     */
    private boolean descending = true;

    /**
     * Holds the UI-thread runnable created once the background load finishes. It is written on the
     * background thread and read or replaced through getLoadTask and setLoadTask.
     */
    private Runnable loadTask;

    private LinearLayout checkTipLayout;
    private TextView scanTipText1;
    private TextView scanTipText2;
    private ImageView dotImage;
    private ImageView scanImage;
    /**
     * Null means the scan has finished and chapters are being saved, which handleMessage shows as
     * the saving text. Otherwise it holds the name of the last chapter found. scanTextChapters
     * resets it to an empty string at the start.
     */
    private String lastScanned;
    /**
     * Scan progress in whole percent, clamped to 100, written by the scanning thread and read by
     * handleMessage.
     */
    private int scanPercent;
    /**
     * Bookmark looked up for this file path, its type code and the current user. The adapter
     * highlights its chapter, and the click listener takes the saved progress from it.
     */
    private Entity.BookMarkInfo bookMark;

    LoadingDialog loadingDialog = null;

    private ListView listView;

    /**
     * The first call to either show method starts the background load instead of redrawing. It is
     * cleared at once, so later sort toggles only swap the list that is shown.
     */
    private boolean firstLoad = true;

    /**
     * True while the adapter holds chapterList and false while it holds sortedChapters. The click
     * listener depends on it to turn a row position into a chapter index.
     */
    private boolean showBookmark = true;

    /**
     * Message codes sent to the supplied handler and dispatched by handleMessage. The scanner
     * sends this one on each new chapter and each change in percent, so the tip texts are redrawn.
     */
    public static final int LOAD_FAILED_CODE = 300200;
    public static final int MSG_LOAD_BOOKMARKS = 300201;
    public static final int MSG_CHECK_EMPTY = 300202;
    public static final int MSG_ERROR = 300203;

    /**
     * The intent must carry extras, because getExtras() is dereferenced directly when the file
     * name is read.
     */
    public LocalBookDirView(Activity activity, Handler handler, DatabaseHelper dbHelper)
    {
        this.activity = activity;
        this.handler = handler;
        // Inflated without a parent, so the host is responsible for attaching the returned root
        // view.
        rootView = LayoutInflater.from(activity).inflate(R.layout.local_directory_layout, null, false);

        this.filePath = activity.getIntent().getExtras().getString("filename");
        this.bookName = activity.getIntent().getStringExtra("bookname");
        this.fileType = activity.getIntent().getStringExtra("type");

        adapter = new ChapterAdapter(activity);

        // Must run after the root is inflated, because every lookup in initViews goes through
        // rootView.
        initViews();
    }
    
    /**
     * Touches views, so it has to run on the UI thread, as Android requires for view changes.
     */
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        // Acts only when the list is still empty and no scan tip is on screen. On the first call
        // it starts the load; after that it redraws from chapterList.
        case MSG_CHECK_EMPTY:
            if (adapter != null && adapter.getCount() <= 0)
            {
                if (checkTipLayout != null && !checkTipLayout.isShown())
                    showBookmarkList();
            }
            break;
        case LOAD_FAILED_CODE:
        {
            try{

                // Looks up the two tip TextViews lazily, the first time a progress message
                // arrives.
                if (scanTipText1 == null)
                {
                    scanTipText1 = (TextView) rootView
                            .findViewById(R.id.bookcataloglocal_tv_check_tip1);
                    scanTipText2 = (TextView) rootView
                            .findViewById(R.id.bookcataloglocal_tv_check_tip2);
                }
                // The two texts are phase-dependent. For example, with scanPercent 42 and
                // lastScanned "第三章", the first line reads the scanning text with 42% and the
                // second names 第三章.
                if (lastScanned == null)
                {
                    scanTipText1.setText("正在储存章节信息...");
                    scanTipText2.setText("");
                }
                else
                {
                    scanTipText1.setText("正在扫描书籍目录 : " + scanPercent + "%");
                    scanTipText2.setText("扫描到 : " + lastScanned);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            break;
        }
        case MSG_LOAD_BOOKMARKS: {
            if(adapter != null) {
                // Re-reads the bookmark so the highlighted chapter matches the latest saved
                // position, then redraws the rows.
                bookMark = BookMarkController.getBookMarkByArgs(filePath,
                        DensityUtil.getTypeCode(fileType), UserSession.getUserId());
                adapter.setBookMark(bookMark);
                adapter.notifyDataSetChanged();
            }
            break;
        }
        case MSG_ERROR: {
            // The payload is cast to String, so senders must put the message text in obj, as
            // refreshList does.
            if(msg != null && msg.obj != null)
                ToastUtil.showToast((String)msg.obj);
            break;
        }
        default:
            break;
        }
    }

    private void initViews()
    {
        sortButton = (ImageView) rootView.findViewById(R.id.booksort_bt_pop);
        sortButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Flipping before the branch means the first tap switches from file order to the
                // reversed list.
                descending = !descending;

                if (descending)
                {
                    sortButton.setImageResource(R.drawable.desc);
                    showBookmarkList();
                }
                else
                {
                    sortButton.setImageResource(R.drawable.asc);
                    showChapterList();
                }
            }
        });

        // Routes the check-catalog button to onClick in this class, which starts a text scan.
        rootView.findViewById(R.id.bookcataloglocal_btn_checkcatalog)
                .setOnClickListener(this);
        checkTipLayout = (LinearLayout) rootView
                .findViewById(R.id.bookcataloglocal_layout_check_tip);

        scanImage = (ImageView) rootView.findViewById(R.id.im_scan);
        dotImage = (ImageView) rootView.findViewById(R.id.im_dian);

        // 扫描图标动画效果
        RotateAnimation rotateAnimaion = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // One turn every 2000 ms; a repeat count of -1 is Animation.INFINITE, so the spinner turns
        // until the view goes away.
        rotateAnimaion.setDuration(2000);
        rotateAnimaion.setRepeatCount(-1);// 一直旋转
        scanImage.startAnimation(rotateAnimaion);

        // Fades the dot from invisible to opaque over 3 seconds, repeating indefinitely.
        AlphaAnimation animAlpha = new AlphaAnimation(0f, 1f);
        animAlpha.setDuration(3000);
        animAlpha.setRepeatCount(-1);
        dotImage.startAnimation(animAlpha);

       listView = (ListView) rootView.findViewById(R.id.listview);
       listView.setFastScrollEnabled(true);
       // The same listener is set again each time the list is refilled.
       listView.setOnItemClickListener(itemClickListener);
    }
    /**
     * Returns the inflated root so the host can place it in its own layout.
     */
    public View getView2()
    {
        return rootView;
    }

    private void showLoadingTip()
    {
        showLoadingMessage("加载中，请稍候...");
    }

    /**
     * Creates the shared dialog lazily. showLoadingMessage reuses the same instance, and
     * dismissLoading cancels it.
     */
    private void showLoadingProgress(int second)
    {
        if (loadingDialog == null)
            loadingDialog = new LoadingDialog(activity);
        loadingDialog.showProgress(second);
    }

    private void showLoadingMessage(String message)
    {
        if (loadingDialog == null)
            loadingDialog = new LoadingDialog(activity);
        loadingDialog.show(message);
    }

    private void dismissLoading()
    {
        if (loadingDialog != null)
            loadingDialog.cancel();
    }

    /**
     * Shows chapterList in file order. Because firstLoad is cleared right after the async load
     * starts, a second call made before the load finishes takes the else branch with whatever
     * chapterList holds at that moment.
     */
    private void showBookmarkList(){
        showBookmark = true;
        rootView.findViewById(R.id.no_bookmark_hint).setVisibility(View.GONE);
        if(firstLoad) {
            showLoadingTip();
            loadChaptersAsync();
            firstLoad = false;
        } else {
            // With chapters present, the list's parent container is shown and the check-catalog
            // panel hidden; otherwise the reverse, so the user can start a scan.
            if (chapterList != null && chapterList.size() > 0) {// 成功获取到章目录
                adapter.setItems(chapterList);

                // Setting the adapter again forces the ListView to rebuild its rows for the new
                // list.
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(itemClickListener);

                rootView.findViewById(R.id.bookcataloglocal_layout_checkcatalog).setVisibility(View.GONE);
                ((View)rootView.findViewById(R.id.listview).getParent()).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.bookcataloglocal_layout_checkcatalog).setVisibility(View.VISIBLE);
                ((View) rootView.findViewById(R.id.listview).getParent()).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirror of showBookmarkList for the reversed list. sortedChapters is filled by refreshList
     * once chapters exist.
     */
    private void showChapterList()
    {
        showBookmark = false;
        rootView.findViewById(R.id.no_bookmark_hint).setVisibility(View.GONE);
        if(firstLoad) {
            showLoadingTip();
            loadChaptersAsync();
            firstLoad = false;
        } else {
            if (sortedChapters != null && sortedChapters.size() > 0) {// 成功获取到章目录
                adapter.setItems(sortedChapters);

                listView.setAdapter(adapter);

                listView.setOnItemClickListener(itemClickListener);
                rootView.findViewById(R.id.bookcataloglocal_layout_checkcatalog).setVisibility(View.GONE);
                ((View) rootView.findViewById(R.id.listview).getParent()).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.bookcataloglocal_layout_checkcatalog).setVisibility(View.VISIBLE);
                ((View) rootView.findViewById(R.id.listview).getParent()).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a new list in reverse order and leaves the argument unchanged, although both lists
     * share the same element objects. For example, [A, B, C] becomes [C, B, A], an empty list
     * gives an empty list, and null gives null.
     */
    public List<ReadParams> reverseList(List<ReadParams> list) {
        if(list != null){
            List<ReadParams>  tempList = new ArrayList<ReadParams>();
            for (int i = list.size() - 1; i >= 0; i--)
            {
                tempList.add(list.get(i));
            }
            return tempList;
        } else {
            return null;
        }
    }

    /* Used by LoadBookmarksRunnable, the stand-alone form of the task below. */
    Activity getActivity() {
        return activity;
    }

    Runnable getLoadTask() {
        return loadTask;
    }

    void setLoadTask(Runnable loadTask) {
        this.loadTask = loadTask;
    }

    /**
     * 在后台线程加载章节列表,加载完成后在界面线程刷新
     */
    private void loadChaptersAsync(){
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                loadChapters();
                loadTask = new Runnable() {
                    @Override
                    public void run() {
                        refreshChapters();
                    }
                };
                activity.runOnUiThread(loadTask);
            }
        }, true);
    }

    /**
     * Runs on the background thread. It reads the bookmark, then builds chapterList according to
     * fileType. Any other type leaves chapterList as it was, which refreshList then reports as a
     * load error.
     */
    public void loadChapters()
    {
        bookMark = BookMarkController.getBookMarkByArgs(filePath,
                DensityUtil.getTypeCode(fileType), UserSession.getUserId());
        if ("txt".equals(fileType))// 如果是txt文件
        {
            // A null or empty result hides the list's container and reattaches the scan button.
            // refreshList later decides between the cache panel and starting a scan.
            chapterList = ChapterFileLoader.loadChapters(filePath);
            if (chapterList == null || chapterList.size() == 0)
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        ((View)rootView.findViewById(R.id.listview).getParent()).setVisibility(View.GONE);
                        rootView
                                .findViewById(R.id.bookcataloglocal_btn_checkcatalog)
                                .setOnClickListener(LocalBookDirView.this);
                    }
                });
            }
        }
        else if ("umd".equals(fileType))// 如果是umd文件
        {
            File f = new File(filePath);
            if (!f.exists())
            {
                Log.e("jin.file", "file not exists");
            }
            else
            {
                FileInputStream fileInput = null;
                try
                {

                    // The UMD path reads the file in two passes over one stream: first the chapter
                    // offsets and titles, then the sizes of the content blocks.
                    fileInput = new FileInputStream(f);

                    /* 第一步读取文件其实位置信息,以便调过这部分信息 */
                    byte[] bytes = new byte[4];
                    fileInput.read(bytes);// 0x89 0x9b 0x9a 0xde

                    // Chapter parsing runs only when the first four bytes match the fixed
                    // signature; otherwise the mismatch is logged and the block pass below still
                    // runs.
                    if ((bytes[0] == (byte) 0x89) && (bytes[1] == (byte) 0x9b)
                            && (bytes[2] == (byte) 0x9a)
                            && (bytes[3] == (byte) 0xde))
                    {

                        /* 开始读取信息 */
                        fileInput.skip(12);
                        // The byte read here is discarded. The next read supplies the starting
                        // offset, which each block case below replaces.
                        fileInput.read();
                        fileInput.skip(4);
                        int offset = fileInput.read();
                        byte[] bytes1 = new byte[4];
                        int[] offsets = null;
                        int[] offsetscopy = null;
                        int i = 0;
                        int ccnt = 0;
                        int flag = 0;// 0,1
                        offset = offset - 5;
                        while (flag != 1)
                        {
                            int marker;
                            // Skips forward to the next 0x23 marker. read() returns -1 at end of
                            // stream, which is turned into an EOFException and caught below,
                            // ending the parse.
                            while ((marker = fileInput.read()) != (byte) 0x23)
                            {
                                if (marker < 0)
                                    throw new EOFException();
                            }
                            switch (fileInput.read())
                            {
                                // Block 0x83 holds the chapter offset table. The 4-byte length
                                // field minus 9 gives its size in bytes, checked against the file
                                // size. Each 4-byte entry is one chapter start, so a field of 49
                                // gives 40 bytes and 10 chapters.
                                case 0x83:
                                    fileInput.skip(12);
                                    fileInput.read(bytes1);
                                    offset = checkedLength(UmdBookParser.readInt(bytes1) - 9, f.length());
                                    offsets = new int[(offset / 4)];
                                    offsetscopy = new int[(offset / 4)];
                                    chapterList = new ArrayList<ReadParams>();
                                    for (i = 0; i < (offset / 4); i++)
                                    {
                                        fileInput.read(bytes1);
                                        offsets[i] = UmdBookParser.readInt(bytes1);
                                        // When an offset is smaller than the one before it, ccnt
                                        // grows, and 0xffff times ccnt is added to this and every
                                        // later offset. For example, 65000 followed by 100 makes
                                        // the second 100 + 65535 = 65635, and its beginIndex is
                                        // 65635 / 2 = 32817.
                                        if ((i > 0) && (offsets[i] < offsets[i - 1]))
                                        {
                                            ccnt = ccnt + 1;
                                        }
                                        offsetscopy[i] = offsets[i] + 0xffff * ccnt;

                                        ReadParams book = new ReadParams();
                                        chapterList.add(book);

                                        book.setBeginIndex(offsetscopy[i] / 2);

                                    }
                                    // Leaving the loop here keeps offset equal to the table size,
                                    // which the title loop below relies on.
                                    flag = 1;
                                    break;
                                case (byte) 0xb:
                                    // Skips two bytes, reads a length byte, then reads four more
                                    // bytes into a buffer that is not kept.
                                    fileInput.skip(2);
                                    offset = fileInput.read() - 5;
                                    byte[] bytes2 = new byte[4];
                                    fileInput.read(bytes2);
                                    break;
                                default:
                                    // Any other block is skipped whole: its length byte minus the
                                    // 5 bytes already consumed.
                                    fileInput.skip(2);
                                    offset = fileInput.read() - 5;
                                    fileInput.skip(offset);
                                    break;
                            }
                        }
                        flag = 0;
                        // Finds the 0x84 marker and skips 16 bytes, which leaves the stream at the
                        // first title.
                        while (flag != 1)
                        {
                            int marker;
                            while ((marker = fileInput.read()) != (byte) 0x23)
                            {
                                if (marker < 0)
                                    throw new EOFException();
                            }
                            if (fileInput.read() == 0x84)
                            {
                                fileInput.skip(16);
                                flag = 1;
                            }
                        }
                        /*
                         * 读取章节标题,每个标题前有1个byte存放标题长度
                         */
                        int length = 0;
                        byte[] bytes3;

                        // Runs offset / 4 times, the same count as the offset table, so
                        // chapterList.get(i) always has a matching entry.
                        for (i = 0; i < (offset / 4); i++)
                        {

                            // Each title is one length byte followed by that many bytes.
                            length = fileInput.read();

                            bytes3 = new byte[length];
                            fileInput.read(bytes3);
                            byte[] head = new byte[2];
                            // Prefixing 0xFF 0xFE, the UTF-16 little-endian byte order mark, makes
                            // the "Unicode" charset decode the raw bytes as little-endian UTF-16.
                            head[0] = (byte) 0xff;
                            head[1] = (byte) 0xfe;
                            byte[] temp = new byte[head.length + bytes3.length];
                            System.arraycopy(bytes3, 0, temp, 2, bytes3.length);
                            System.arraycopy(head, 0, temp, 0, head.length);
                            String title = null;
                            title = new String(temp, "Unicode");
                            title = new String(title.getBytes(), "UTF-8");
                            // Drops everything up to and including the first "]" when text follows
                            // it. For example, "[1]序章" becomes "序章", while "abc]" is kept as it
                            // is.
                            int idx = title.indexOf("]");
                            if (idx >= 0 && (idx + 1) < title.length())
                            {
                                title = title.substring(idx + 1);
                            }
                            chapterList.get(i).setChapterName(title);

                        }

                    }
                    else
                    {
                        Log.e("jin.umdapp", "this is not a umd file!!!");
                    }

                    // Second pass: each 0x23 starts a tagged block. Tag 0x82 ends the pass, and
                    // tag 0x81 sets flag1 to 0, so blocks after it are skipped as thumbnails. Each
                    // content block is inflated, and its cumulative range is recorded. For
                    // example, a first block inflating to 32768 bytes is 0..32767, and the next
                    // starts at 32768.
                    List<Map<String, String>> table = new ArrayList<Map<String, String>>();
                    int flag = 0;
                    int id = 0;
                    int tagOffset = 0;
                    int flag1 = 1;// 1是正文，0是缩略图
                    while (flag != 1)
                    {
                        int marker = fileInput.read();
                        if (marker < 0)
                            throw new EOFException();
                        if (marker == 0x23)
                        {
                            int tag = fileInput.read();
                            if (tag == 0x82)// 4byte 偏移位置(在正文部分)
                            {
                                fileInput.skip(3);
                                fileInput.skip(4);
                                flag = 1;
                                continue;
                            }
                            if (tag == 0x81)
                                flag1 = 0;
                            fileInput.skip(2);
                            // Tagged blocks other than 0x82 are skipped by their length byte minus
                            // 5.
                            fileInput.skip(fileInput.read() - 5);
                            continue;
                        }
                        if (flag1 != 0)
                        {
                            fileInput.skip(4);
                            byte[] bytes6 = new byte[4];
                            fileInput.read(bytes6);
                            // Sizes the buffer from the block's length field minus 9, validated
                            // before allocation so a bad field cannot request a huge or negative
                            // array.
                            byte[] bytes4 = new byte[checkedLength(UmdBookParser.readInt(bytes6) - 9, f.length())];
                            fileInput.read(bytes4);
                            byte[] return_bytes = UmdBookParser.inflate(bytes4);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("id", id + "");
                            map.put("beginIndex", tagOffset + "");
                            tagOffset += return_bytes.length;
                            map.put("endIndex", tagOffset - 1 + "");
                            table.add(map);
                            id++;
                            continue;
                        }
                        // 如果是缩略图部分
                        fileInput.skip(4);
                        byte[] bytes5 = new byte[4];
                        fileInput.read(bytes5);
                        fileInput.skip(UmdBookParser.readInt(bytes5) - 9);
                    }
                    // The finally block closes the stream again on every path, including
                    // exceptions. A second close of a FileInputStream has no effect.
                    fileInput.close();
                }
                catch (Exception e)
                {
                    // Any parse failure, including EOFException and checkedLength's IOException,
                    // is only logged. chapterList keeps whatever was built before the failure.
                    e.printStackTrace();
                }
                finally
                {
                    if (fileInput != null)
                    {
                        try
                        {
                            fileInput.close();
                        }
                        catch (IOException ignored)
                        {
                        }
                    }
                }
            }
        }
        else if ("epub".equals(fileType))// 如果是epub文件
        {
            // Reads the epub's ".ncx" entry through NcxParser, then closes the stream when one was
            // returned.
            InputStream ins = EpubBookLoader.openEntry(filePath, ".ncx");
            NcxParser parser = new NcxParser();
            XmlParser.parse(parser, ins);
            chapterList = parser.getChapters();
            if (ins != null)
            {
                try
                {
                    ins.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }
    
    /**
     * Passes true, so a txt book with no chapters can still start a scan.
     */
    public void refreshChapters(){
        refreshList(true);
    }

    /**
     * Rejects a negative length or one larger than the file. For example, a raw field of 5 gives 5
     * - 9 = -4 and throws an IOException.
     */
    private static int checkedLength(int length, long limit) throws IOException
    {
        if (length < 0 || length > limit)
            throw new IOException("invalid umd block length: " + length);
        return length;
    }

    /**
     * refresh is true after the initial load and false after a text scan. Only the initial case
     * may start a scan; the scan case shows a hint when nothing was found.
     */
    public void refreshList(boolean refresh) {
        try
        {
            if (chapterList != null && chapterList.size() > 0)// 成功获取到章目录
            {
                // The reversed list is derived only while it is empty, so a chapterList assigned
                // later does not replace a reversed list that is already filled.
                if(sortedChapters == null || sortedChapters.size() <= 0)
                    sortedChapters = reverseList(chapterList);
                rootView.findViewById(
                        R.id.bookcataloglocal_layout_checkcatalog).setVisibility(
                        View.GONE);
                ((View)rootView.findViewById(R.id.listview).getParent()).setVisibility(View.VISIBLE);

                // showBookmark decides which of the two lists the adapter receives, matching the
                // mapping done in the click listener.
                if(showBookmark)
                    adapter.setItems(chapterList);
                else
                    adapter.setItems(sortedChapters);
                adapter.setBookMark(bookMark);

                listView.setAdapter(adapter);

                listView.setOnItemClickListener(itemClickListener);
            }
            else if ("txt".equals(fileType) && refresh)
            {
                if (ChapterFileLoader.hasChapterCache(filePath))
                {
                    rootView.findViewById(R.id.bookcataloglocal_layout_checkcatalog)
                            .setVisibility(View.VISIBLE);
                }
                else
                {
                    checkTipLayout.setVisibility(View.VISIBLE);

                    new Thread()
                    {
                        public void run()
                        {
                            scanTextChapters();
                        }
                    }.start();
                }
            }
            else
            {
                // Reached by a txt scan that found nothing, which shows the hint, or by any other
                // type with no chapters, which posts a MSG_ERROR toast through the handler.
                if ("txt".equals(fileType) && !refresh)
                {
                    rootView
                            .findViewById(R.id.bookcataloglocal_btn_checkcatalog)
                            .setVisibility(View.GONE);
                    rootView.findViewById(R.id.bookcataloglocal_tv_hint)
                            .setVisibility(View.VISIBLE);
                    if (!refresh)
                        rootView.findViewById(
                                R.id.bookcataloglocal_layout_checkcatalog).setVisibility(
                                View.VISIBLE);
                }
                else
                {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_ERROR;
                    msg.obj = "获取资源失败，可能文件损坏或被删除！";
                    handler.sendMessage(msg);
                }
            }

            // After a scan, the progress tip is hidden.
            if (!refresh && checkTipLayout.isShown())
            {
                checkTipLayout.setVisibility(View.GONE);
            }

            // Dismisses the dialog on every path that does not throw; exceptions are only logged.
            dismissLoading();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds ReadParams for the tapped row, opens ReadActivity with FLAG_ACTIVITY_CLEAR_TOP, and
     * finishes this activity with a transition.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(android.widget.AdapterView<?> parent, View view,
                                int position, long id)
        {
            Intent intent = new Intent();
            // The defaults "0" and "1" are used unless the tapped chapter's name equals the
            // bookmark's chapter name, in which case the saved progress and length are used.
            String progress = "0";
            String length = "1";
            // 当前显示的列表
            List<ReadParams> shownChapters = showBookmark ? chapterList : sortedChapters;

            if (bookMark != null
                    && shownChapters.get(position).getChapterName()
                    .equals(bookMark.chapterName))
            {
                progress = bookMark.reaProgress;
                length = bookMark.chapterContentLength;
            }
            ReadParams params = new ReadParams();

            // In file order the index is the row position. In reversed order it is size - 1 -
            // position; with 10 chapters, tapping row 0 gives index 9, the last chapter in the
            // file.
            if(showBookmark){
                params.setIndex(String.valueOf(position));
            }
            else if(sortedChapters != null && sortedChapters.size() > 0 && sortedChapters.size() - 1 - position >= 0){
                params.setIndex(String.valueOf(sortedChapters.size() - 1 - position));
            }

            // For umd and txt, the tapped chapter's beginIndex is passed as the content length
            // string; other types pass the bookmark length or "1".
            if ("umd".equals(fileType) || "txt".equals(fileType))
            {
                if(showBookmark)
                    params.setContentLength(chapterList.get(position).getBeginIndex() + "");
                else if(sortedChapters != null && sortedChapters.size() > 0)
                    params.setContentLength(sortedChapters.get(position).getBeginIndex() + "");
            }
            else
                params.setContentLength(length);

            params.setProgress(progress);
            if(shownChapters.get(position).getChapterName() != null)
                params.setChapterName(shownChapters.get(position).getChapterName());
            params.setFilePath(filePath);
            params.setBookName(bookName);
            params.setFileType(fileType);
            Bundle bundle = new Bundle();
            bundle.putSerializable("params", params);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(activity, ReadActivity.class);
            activity.startActivity(intent);
            ActivityTransition.finishWithTransition(activity);
        }

        ;
    };

    /**
     * Shows the chapter names. setItems keeps the passed list reference rather than copying it, so
     * later changes to that list appear on the next redraw.
     */
    class ChapterAdapter extends BaseAdapter
    {

        class ViewHolder
        {
            TextView contentView = null;

            public ViewHolder(View convertView)
            {
                contentView = (TextView) convertView.findViewById(R.id.content);
            }

        }

        private List<ReadParams> items = new ArrayList<ReadParams>();

        private LayoutInflater inflater;

        private Entity.BookMarkInfo bookMark;

        public ChapterAdapter(Context ctx)
        {
            inflater = LayoutInflater.from(ctx);
        }

        public void setBookMark(Entity.BookMarkInfo bookMark) {
            this.bookMark= bookMark;
        }

        public void setItems(List<ReadParams> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            // A null list counts as empty, so the ListView shows no rows instead of failing.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            // Reuses recycled rows through the ViewHolder stored in the row's tag, so findViewById
            // runs only when a row is first inflated.
            if (convertView == null)
            {
                convertView = inflater.inflate(
                        R.layout.local_bookdir_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            holder.contentView.setText(items.get(position).getChapterName());

            // The bookmarked chapter is drawn in the highlight color. Every other row is set back
            // to black, because a recycled row keeps the color from its last use.
            if (bookMark != null && !TextUtils.isEmpty(bookMark.chapterName)
                    && bookMark.chapterName.equals(items.get(position).getChapterName()))
                holder.contentView.setTextColor(0xff129494);
            else if(position != -1)
                holder.contentView.setTextColor(Color.BLACK);

            return convertView;
        }
    }

    /**
     * Maps the detector's result to a charset for the reader. windows-1252 becomes "Unicode", the
     * listed East Asian encodings become "GBK" (for example, "BIG5" gives "GBK"), and other names
     * pass through. Any Throwable falls back to "GBK".
     */
    private String detectCharset(File file)
    {
        try
        {
            CharsetDetector detector = new CharsetDetector();
            String encoding = detector.detectCharset(file);
            if (encoding.equals("windows-1252"))
                encoding = "Unicode";
            else if (encoding.equals("EUC-KR") || encoding.equals("EUC-JP")
                    || encoding.equals("Shift_JIS")
                    || encoding.equals("BIG5-HKSCS")
                    || encoding.equals("BIG5") || encoding.equals("GBK")
                    || encoding.equals("GB18030"))
                encoding = "GBK";
            return encoding;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return "GBK";
        }
    }

    /**
     * Runs off the UI thread. LoaderManager's loading flag stays set for the whole scan and is
     * cleared in finally.
     */
    public void scanTextChapters()
    {
        File file = new File(filePath);
        if (!file.exists())
            return;
        LoaderManager.getInstance().setLoading(true);

        lastScanned = "";
        FileInputStream fis = null;
        InputStreamReader isr = null;
        LineCountingReader reader = null;
        try
        {
            final List<ReadParams> chaps = new ArrayList<ReadParams>();

            // Matches 第 followed by digits or Chinese numerals and a unit such as 章 or 卷, or 正文
            // followed by numerals. For example, "第十二章 归来" counts as a heading.
            Pattern pattern = Pattern
                    .compile("第\\s*[0-9零一二三四五六七八九十百千万]+\\s*[篇书首集卷回章节部]+|正文\\s*[0-9零一二三四五六七八九十百千万]+");

            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, detectCharset(file));
            reader = new LineCountingReader(isr, 2048);

            long fileLength = file.length();
            String line;
            int readLength = 0;
            // Numbers the automatic splits made after the last real heading. It is reset to 1 at
            // each heading.
            int chapterCount = 1;
            boolean isFirst = true;
            String name = null;

            long firstTime = 0;

            while ((line = reader.readLine()) != null)
            {

                // Stops quietly if the activity is closing; finally still closes the streams and
                // clears the loading flag.
                if (activity.isFinishing())
                    return;

                // Counts the text read since the last chapter break, so long stretches without
                // headings can be split.
                readLength += reader.getLineLength();

                boolean isTitle = pattern.matcher(line).find();

                if (isTitle) // 如果是标题
                {

                    // 删除空格或全角空格
                    while (!TextUtils.isEmpty(line)
                            && (line.startsWith(" ") || line.startsWith("　")))
                    {
                        line = line.substring(1);
                    }

                    // 去掉html标签
                    line = line.replaceAll("</br>", "");

                    //限制目录长度
                    if(line.length() <= 30) {
                        // 如果标题与前一个标题一样 跳过
                        try {
                            // A heading equal to the previous one, ignoring ASCII and full-width
                            // spaces, is skipped. The continue also skips the progress update at
                            // the end of the loop.
                            if (chaps.size() > 0
                                    && line.replaceAll(" ", "").replaceAll("　", "")
                                    .equals(chaps.get(chaps.size() - 1)
                                            .getChapterName().replaceAll(" ", "")
                                            .replaceAll("　", ""))) {
                                continue;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }


                        // Records the length of the first heading line, which later shortens the
                        // intro chapter.
                        if (isFirst) {
                            isFirst = false;
                            firstTime = reader.getLineLength();
                        }

                        ReadParams param = new ReadParams();
                        param.setChapterName(line);
                        param.setBeginIndex(reader.getOffset());
                        chapterCount = 1;
                        name = null;

                        if (chaps.size() > 0) {
                            int lastindex = chaps.size() - 1;

                            long lastTime = chaps.get(lastindex).getBeginIndex();
                            long now = reader.getOffset() - reader.getLineLength();

                            final String lastname = chaps.get(lastindex)
                                    .getChapterName();

                            // The previous chapter's span runs from its beginIndex to the start of
                            // this heading line. Under 6 without 卷 or 篇 in its name, it is dropped
                            // as a stray heading; for example, begin 1000 and now 1003 remove it.
                            // Otherwise its endIndex is set to now.
                            if (now - lastTime < 6
                                    && !lastname.contains("卷")
                                    && !lastname.contains("篇")) {
                                // 上一个章的长度小于6，不是卷就是多余的标题
                                chaps.remove(lastindex);
                            } else {
                                chaps.get(lastindex).setEndIndex(now);
                            }

                        }

                        chaps.add(param);
                        lastScanned = line;

                        handler.sendEmptyMessage(LOAD_FAILED_CODE);
                        readLength = 0;
                    }
                }
                else if (readLength > 12000)// 如果没有扫描到标题，超过12000字自动分章
                {

                    // If the first break is a length split rather than a heading, no heading
                    // length is subtracted later.
                    if (isFirst)
                    {
                        isFirst = false;
                        firstTime = 0;
                    }

                    // The base name is chosen once per run of splits: the last chapter's name,
                    // else the file title, else "开始". After "第五章", splits are named "第五章(1)",
                    // "第五章(2)" and so on.
                    if (name == null)
                    {
                        if (chaps.size() > 0)
                        {
                            name = chaps.get(chaps.size() - 1).getChapterName();
                        }
                        else
                        {
                            name = FileUtils.getFileTitle(filePath);
                            if (name == null)
                                name = "开始";
                        }
                    }

                    if (name != null)
                        line = name + "(" + (chapterCount) + ")";

                    ReadParams param = new ReadParams();
                    param.setChapterName(line);
                    param.setBeginIndex(reader.getOffset());

                    // For a length split, the previous chapter ends at the current offset, not at
                    // the start of the line.
                    if (chaps.size() > 0)
                    {
                        chaps.get(chaps.size() - 1).setEndIndex(
                                reader.getOffset());
                    }

                    chaps.add(param);
                    chapterCount++;
                    lastScanned = line;

                    handler.sendEmptyMessage(LOAD_FAILED_CODE);
                    readLength = 0;
                }

                // Percent is offset × 100 / (fileLength / 2), clamped to 100, and a message is
                // sent only when it changes. For example, fileLength 200000 and offset 25000 give
                // 25.
                int sp = (int) (reader.getOffset() * 100 / (fileLength / 2));
                if (scanPercent != sp)
                {
                    scanPercent = sp;
                    if (scanPercent > 100)
                        scanPercent = 100;
                    handler.sendEmptyMessage(LOAD_FAILED_CODE);
                }
            }

            if (chaps.size() > 0)
            {
                // Switches the tip to the saving text. The last chapter ends at the final offset.
                lastScanned = null;
                chaps.get(chaps.size() - 1).setEndIndex(reader.getOffset());
                // If the first chapter starts past 40, an "开始" chapter is inserted for the leading
                // text. For example, first begin 500 and firstTime 12 give an intro from 0 to 488.
                if (chaps.get(0).getBeginIndex() > 40)// 目录前有介绍
                {
                    ReadParams intro = new ReadParams();
                    intro.setChapterName("开始");
                    intro.setBeginIndex(0);
                    intro.setEndIndex(chaps.get(0).getBeginIndex() - firstTime);
                    chaps.add(0, intro);
                }

                ChapterFileLoader.saveChapters(chaps, filePath);
            }

            // chapterList is assigned on the UI thread, then the list is redrawn with refresh
            // false. An empty result shows the hint instead of starting another scan.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    chapterList = chaps;
                    if (!activity.isFinishing())
                        refreshList(false);
                }
            });

            // Closed here on success; finally closes them again on every path.
            reader.close();

            isr.close();

            fis.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On failure the UI is still refreshed with the current chapterList, so the loading
            // state does not stay on screen.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (!activity.isFinishing())
                        refreshList(false);
                }
            });
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (Exception ignored)
            {
            }
            try
            {
                if (isr != null)
                    isr.close();
            }
            catch (Exception ignored)
            {
            }
            try
            {
                if (fis != null)
                    fis.close();
            }
            catch (Exception ignored)
            {
            }
            LoaderManager.getInstance().setLoading(false);
        }
    }

    public void onClick(View v)
    {
        int viewId = v.getId();
        if (viewId == R.id.bookcataloglocal_btn_checkcatalog)
        {
            // Starts a scan only while the tip is hidden. Since the tip stays visible during the
            // scan, repeated taps do not start a second scanning thread.
            if (!checkTipLayout.isShown())
            {
                checkTipLayout.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
                new Thread()
                {
                    public void run()
                    {
                        scanTextChapters();
                    }
                }.start();

            }
        }
    }


}
