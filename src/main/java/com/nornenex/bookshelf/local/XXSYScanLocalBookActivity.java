/*
 * Scans storage for txt, epub and umd files on a background thread, shows them in a sectioned
 * list, and imports the files the user checks into the shelf database. scanFiles runs the native
 * scanner, whose callbacks fill scanItems and post begin and end codes. onHandleMessage then sorts
 * the list by the saved sort type and gives a copy to LocalBookAdapter through refreshList.
 * Sections come from letterCounts or timeBucketCounts, which must match the current order of
 * scanItems. Checked rows live in the adapter's checkedStates map; saveToShelf copies it and
 * writes the chosen items as Book rows and path flags on a worker thread, then reports back with
 * MSG_SAVE_TO_SHELF.
 */
package com.nornenex.bookshelf.local;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.account.FileUtils;
import com.nornenex.util.LetterUtil;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.R;
import com.nornenex.app.base.XXSYActvityBase;
import com.nornenex.app.webservice.Entity.Book;
import com.nornenex.app.webservice.Entity.ScanItem;
import com.nornenex.bookshelf.local.NameComparator;
import com.nornenex.bookshelf.local.ScanItemDateComparator;
import com.nornenex.bookshelf.local.ScanItemSizeComparator;
import com.nornenex.bookshelf.local.view.AmazingListView;
import com.nornenex.bookshelf.local.view.SectionedAdapter;
import com.nornenex.filemanager.jni.JNIScanDirCallback;
import com.nornenex.filemanager.jni.ScanTool;
import com.nornenex.theme.SkinStorage;
import com.nornenex.account.ActivityTransition;
import com.nornenex.view.autolayout.BaseDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 扫描手机所有TXT,UMD,EPUB....格式的本地书籍,并展示为列表
 */
public class XXSYScanLocalBookActivity extends XXSYActvityBase implements AdapterView.OnItemClickListener,
        LocalBookFormatPopup.FormatListener {
    /**
     * Bottom sheet holding the name, time and size sort rows. Building it shows it at once unless
     * the activity is finishing, so showSortPopup creates it once and afterwards only calls show.
     * Its rows send clicks to the activity's onClick, which is why sortPopup is already set
     * whenever applySort dismisses it.
     */
    class SortPopup extends BaseDialog {

        public SortPopup(Context context) {
            super(context);

            setCancelable(true);
            setCanceledOnTouchOutside(true);
            // Showing a dialog for a finishing activity can throw, so the finishing check and the
            // catch let the constructor return quietly in that case.
            try {
                if (!XXSYScanLocalBookActivity.this.isFinishing()) {
                    this.show();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected View createContentView() {
            return View.inflate(XXSYScanLocalBookActivity.this, R.layout.local_sorted_pop, null);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // Anchors the window to the bottom edge at full width: y is set to the screen
                // height and width to the display width. Any failure here is ignored and the
                // dialog keeps its default placement.
                Window dialogWindow = getWindow();
                WindowManager m = XXSYScanLocalBookActivity.this.getWindowManager();
                dialogWindow.setWindowAnimations(R.style.Animation_menuAnim);
                Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
                WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
                p.x = 0;
                p.y = m.getDefaultDisplay().getHeight();
                p.width = d.getWidth(); // 宽度设置为屏幕
                getWindow().setAttributes(p); // 设置生效
            } catch (Exception e) {
            }
            // These rows exist only in the popup layout, so the activity's three sort-row fields
            // stay null until the popup is first created.
            azSortView = (LinearLayout) findViewById(R.id.az_sort);
            timeSortView = (LinearLayout) findViewById(R.id.time_sort);
            sizeSortView = (LinearLayout) findViewById(R.id.size_sort);
            // 绑定事件
            azSortView.setOnClickListener(XXSYScanLocalBookActivity.this);
            timeSortView.setOnClickListener(XXSYScanLocalBookActivity.this);
            sizeSortView.setOnClickListener(XXSYScanLocalBookActivity.this);
        }

    }

    /**
     * 日期显示格式
     */
    public static final String DATE_PATTERN = "yyyy/MM/dd HH:mm";

    /**
     * 按照书籍的大小排序本地列表
     * @see #sortType
     */
    public static final int SORT_TYPE_SIZE = 3;

    /**
     * 按照书籍的文件名的首字母排序本地列表
     * @see #sortType
     */
    public static final int SORT_TYPE_NAME = 1;

    /**
     * 按照书籍的文件时间分组,分为:
     * 当天,一周内,一月内,一月前
     * 四个组来显示本地列表
     *
     * @see #sortType
     */
    public static final int SORT_TYPE_TIME = 2;

    /**
     * Framework view ids are reused here as message codes; they only need to differ from one
     * another, and any code not listed in onHandleMessage goes on to the base class.
     */
    private static final int MSG_SCAN_END = android.R.id.content;
    private static final int MSG_SAVE_TO_SHELF = android.R.id.empty;
    private static final int BACKGROUND_VIEW_ID = android.R.id.background;
    private static final int MSG_SCAN_BEGIN = android.R.id.checkbox;
    private static final int MSG_SCAN_FOUND = android.R.id.edit;
    /**
     * Request code for the directory screen; onActivityResult reacts only to this code together
     * with RESULT_OK.
     */
    private static final int REQUEST_IMPORT_DIR = 0x90;
    /**
     * Logging setup that tags log lines with this class's simple name.
     */
    private static final Logger.LogConfig LOG_TARGET = new Logger.LogConfig() {
        @Override
        public String tag() {
            return XXSYScanLocalBookActivity.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private LinearLayout sizeSortView;
    private LocalBookAdapter listAdapter;
    private TextView formatLabel;
    private AmazingListView listView;
    private RelativeLayout titleLayout;
    private ImageView sortButton;
    private LinearLayout scanDialogLayout;
    /**
     * Created lazily by showSortPopup, so it is null until the sort button or the menu key is
     * first used.
     */
    SortPopup sortPopup;
    private View headerView;
    private LocalBookFormatPopup formatFilter;
    private SharedPreferences formatPrefs;
    private String[] timeSortLabels;
    private LinearLayout timeSortView;
    /**
     * 当前的分组条目排序依据
     *
     * @Fields sortType:SORT_TYPE_TIME/SORT_TYPE_NAME/SORT_TYPE_SIZE
     */
    private int sortType = SORT_TYPE_TIME;
    /**
     * Sort type picked in the popup; applySort copies it into sortType only when it differs from
     * the current one.
     */
    private int pendingSortType = SORT_TYPE_TIME;
    private ImageView mobileButton;
    private ImageView backButton;
    private TextView infoText;
    /**
     * 扫描到的本地书籍列表
     *
     * @Fields scanItems:
     */
    private ArrayList<ScanItem> scanItems;
    private TextView progressText;
    private LinearLayout bottomView;
    private TextView saveToShelfView;
    private TextView selectAllView;
    private TextView cancelAllView;
    private LinearLayout azSortView;
    private SharedPreferences sortPrefs;
    private boolean sortPopupRequested;
    /**
     * Set when MSG_SCAN_END arrives; until then applySort only stores a new type and the
     * end-of-scan handler sorts by it.
     */
    private boolean scanFinished;
    /**
     * Count of listed items that are already imported. onFind raises it for each saved flag, and
     * imports from this screen or the directory screen add to it. Select all and onItemClick
     * compare it with the item count to work out how many rows can still be checked.
     */
    private int importedCount = 0;
    /**
     * Items per time section in the order day, week, month, older; filled by countTimeBuckets.
     */
    private int[] timeBucketCounts = new int[4];
    /**
     * Section labels for name order: index 0 is '#' for anything outside A to Z, and indexes 1 to
     * 26 are A to Z, the same indexes letterCounts uses.
     */
    private String LETTERS[] = {
            "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
            "X", "Y", "Z"
    };
    /**
     * Items per LETTERS entry, using the same indexes; filled by countLetters.
     */
    private int[] letterCounts = new int[27];
    /**
     * Preferences keyed by file path, holding true once that file has been imported; onFind reads
     * them and saveToShelf writes them.
     */
    private SharedPreferences bookPrefs;
    /**
     * Books built by the latest saveToShelf run; cleared at the start of each run and added to
     * importedCount when MSG_SAVE_TO_SHELF arrives.
     */
    private ArrayList<Book> booksToImport = new ArrayList<Book>();

    @Override
    protected View getContentView() {
        return View.inflate(this, R.layout.localbook_scan_layout, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: findViews creates the views and the adapter, initData creates
        // formatFilter and starts the scan, and setListeners needs formatFilter to exist already.
        findViews();
        if (SkinStorage.getInstance(getApplicationContext()).isSkinEnabled()) {
            this.updateHeaderSkin(titleLayout);
        }
        initData();
        setListeners();
    }

    /**
     * Looks up the layout's views and creates an empty adapter; the adapter is only attached to
     * the list later, in refreshList.
     */
    private void findViews() {
        titleLayout = (RelativeLayout) this.findViewById(R.id.scan_title);
        progressText = (TextView) this.findViewById(R.id.dialogprogress_text);
        formatLabel = (TextView) this.findViewById(R.id.local_book_title_sort);
        sortButton = (ImageView) this.findViewById(R.id.sort_btn);
        mobileButton = (ImageView) this.findViewById(R.id.mobile);
        backButton = (ImageView) this.findViewById(R.id.local_book_backbtn);
        infoText = (TextView) this.findViewById(R.id.info);
        scanDialogLayout = (LinearLayout) this.findViewById(R.id.scan_book_dialog);
        listView = (AmazingListView) this.findViewById(R.id.local_listview);
        bottomView = (LinearLayout) this.findViewById(R.id.bottom_view);
        saveToShelfView = (TextView) this.findViewById(R.id.save_to_shelf);
        selectAllView = (TextView) this.findViewById(R.id.selectall);
        cancelAllView = (TextView) this.findViewById(R.id.cancelall);
        listAdapter = new LocalBookAdapter();
    }

    /** 
    * 绑定点击事件 
    * @Title: setListeners 
     */
    private void setListeners() {
        sortButton.setOnClickListener(this);
        formatLabel.setOnClickListener(this);
        mobileButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        formatFilter.setListener(this);
        listView.setOnItemClickListener(this);
        saveToShelfView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        cancelAllView.setOnClickListener(this);
    }

    /** 
    * 初始化数据<br>
     */
    private void initData() {
        // Created here, before setListeners registers this activity as its listener.
        formatFilter = new LocalBookFormatPopup(this);
        timeSortLabels = this.getResources().getStringArray(R.array.localbook_time_sorted);
        formatPrefs = this.getSharedPreferences("prefercelocalbookformat",
                Context.MODE_PRIVATE);
        // Restores the last chosen format label, or the all-formats text if none was saved.
        String label = formatPrefs.getString("localformat",
                getString(R.string.local_scan_format_all));
        formatLabel.setText(label);
        sortPrefs = this.getSharedPreferences("prefercelocalbooksorted",
                Context.MODE_PRIVATE);
        // Restores the type saved by saveSortType under the same key, with time order as the
        // default.
        sortType = sortPrefs.getInt("localsorted",
                SORT_TYPE_TIME);

        // Shows a count of zero until MSG_SCAN_END fills in the real number.
        setResultCount(0);
        // Must be loaded before the scan thread starts, because onFind reads it for every file
        // found.
        bookPrefs = this.getSharedPreferences("LocalBook",
                Context.MODE_PRIVATE);
        //添加头部视图
        headerView = getLayoutInflater().inflate(R.layout.local_scan_item_header, listView, false);
        updateHeaderView();
        final XXSYScanLocalBookActivity activity = this;
        // The scan runs off the UI thread; its callbacks report back through sendMsg, using the
        // codes that onHandleMessage handles.
        new Thread(new Runnable() {

            @Override
            public void run() {
                activity.scanFiles();
            }
        }).start();
    }

    /** 
    * 更新列表第一个item视图<br>
     */
    private void updateHeaderView() {
        // Size order has no sections, so no pinned header is shown; name and time order pin the
        // header view.
        if (sortType == SORT_TYPE_SIZE) {
            listView.setPinnedHeaderView(null);
            listView.setmHeaderViewVisible(false);
        } else {
            listView.setPinnedHeaderView(headerView);
            listView.setmHeaderViewVisible(true);
        }

    }

    /**
     * Holding the activity's lock means a second call waits until the running scan has finished
     * before starting its own.
     */
    private void scanFiles() {
        synchronized (this) {
            try {
                ScanTool s = new ScanTool(new JNIScanDirCallback() {

                    ScanItem currentItem = null;

                    @Override
                    public void onScanStart() {
                        Logger.debug(LOG_TARGET, "JNIScanDirCallback: onScanStart");
                        // The list is reused and emptied at the start, so a repeated scan does not
                        // add to old results.
                        if (scanItems == null) {
                            scanItems = new ArrayList<ScanItem>();
                        } else {
                            scanItems.clear();
                        }
                        // Makes the scanning panel visible.
                        sendMsg(MSG_SCAN_BEGIN, null);
                    }

                    @Override
                    public void onScanEnd() {
                        Logger.debug(LOG_TARGET, "JNIScanDirCallback: onScanEnd");
                        // Leads to counting, sorting and showing the list in the handler.
                        sendMsg(MSG_SCAN_END, null);
                    }

                    @Override
                    public void onFind(String path, String fileName, String pingyin, int typeNum,
                            long date, long fileLength) {
                        //add ScanItem
                        Logger.info(LOG_TARGET, "path:" + path + ";fileName:" + fileName
                                + ";pinyin:"
                                + pingyin + ";typeNum:" + typeNum + ";date:" + date + ";fileLength:"
                                + fileLength);
                        currentItem = new ScanItem();
                        currentItem.path = path;
                        currentItem.fileName = fileName;
                        currentItem.fileLength = fileLength;
                        currentItem.date = date;
                        // The suffix match ignores case, as the scan reports "A.TXT" too. Format
                        // codes are 0 txt, 1 epub, 2 umd; getItemView picks the icon from the same
                        // codes. Any other name only logs an error, and format and expandName are
                        // not set here.
                        String lowerName = fileName.toLowerCase();
                        if (lowerName.endsWith("txt")) {
                            currentItem.format = 0;
                            currentItem.expandName = "txt";
                            Logger.debug(LOG_TARGET, "txt");
                        } else if (lowerName.endsWith("epub")) {
                            currentItem.format = 1;
                            currentItem.expandName = "epub";
                            Logger.debug(LOG_TARGET, "epub");
                        } else if (lowerName.endsWith("umd")) {
                            currentItem.format = 2;
                            currentItem.expandName = "umd";
                            Logger.debug(LOG_TARGET, "umd");
                        } else {
                            Logger.error(LOG_TARGET, "invalid format.");
                        }

                        // A path counts as imported only if saveToShelf stored true for it
                        // earlier; a file imported in a previous session therefore shows the
                        // imported label and no checkbox.
                        boolean imported = bookPrefs.getBoolean(path, false);
                        if (imported) {
                            importedCount++;
                        }
                        currentItem.imported = imported;
                        // firstLetter decides which name section countLetters puts the item in.
                        currentItem.firstLetter = LetterUtil.getFirstLetter(fileName);

                        scanItems.add(currentItem);
                    }

                });
                // Scans from the root that FileUtils.getScanRoot returns; any error is printed and
                // swallowed.
                s.scanPath(FileUtils.getScanRoot());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onHandleMessage(Message msg) {
        // Returns true for the four codes handled here and the base class's answer for all others.
        boolean handled = true;
        switch (msg.what) {
            case MSG_SCAN_END:
                Logger.debug(LOG_TARGET, "onHandleMessage: SCAN_END_MSG"
                        + " && Current sorted type:" + sortType);
                //完成扫描
                scanFinished = true;
                // After the scan the panel hides, the count shows, and one sort method both orders
                // the list and gives it to the adapter; before this the list view has no adapter
                // at all.
                scanDialogLayout.setVisibility(View.GONE);
                setResultCount(scanItems.size());
                if (sortType == SORT_TYPE_TIME) {
                    sortByTime();
                } else if (sortType == SORT_TYPE_SIZE) {
                    sortBySize();
                } else if (sortType == SORT_TYPE_NAME) {
                    sortByName();
                }
                break;
            case MSG_SCAN_BEGIN:
                Logger.debug(LOG_TARGET, "onHandleMessage: SCAN_BEGIN_MSG");
                scanDialogLayout.setVisibility(View.VISIBLE);
                break;
            case MSG_SCAN_FOUND:
                Logger.debug(LOG_TARGET, "onHandleMessage: SCAN_ONFIND_MSG");
                // Shows the file name carried in the message on the info line.
                String filename = (String) msg.obj;
                infoText.setText(filename);
                break;
            case MSG_SAVE_TO_SHELF:
                Logger.debug(LOG_TARGET, "onHandleMessage: SAVE_TO_SHELF_MSG");
                // Import finished: the panel hides, its text goes back to the scan message, the
                // bottom bar hides, and the result tells the caller the shelf changed.
                scanDialogLayout.setVisibility(View.GONE);
                progressText.setText(R.string.local_scan_loading);
                setBottomVisible(false);
                this.setResult(RESULT_OK);
                // booksToImport holds only the books this run inserted, so the count grows by
                // exactly that many.
                importedCount += booksToImport.size();
                // 完成了异步导入,更新listView即可
                listAdapter.notifyDataSetChanged();
                break;
            default:
                handled = super.onHandleMessage(msg);
        }
        return handled;
    }

    /**
     * Recounts sections for the current type, then copies scanItems into the adapter, which
     * unchecks every row; the save label and the bottom bar are reset to match. Size order needs
     * no counts because it has no sections. Callers sort first, since the counts only describe the
     * sections when the items of each section sit next to each other, in label order.
     */
    private void refreshList() {
        if (sortType == SORT_TYPE_TIME) {
            countTimeBuckets();
        } else if (sortType == SORT_TYPE_NAME) {
            countLetters();
        }
        saveToShelfView.setText(String.format(getString(R.string.local_scan_save_shelf), 0));
        setBottomVisible(false);
        listAdapter.setItems(scanItems);
        // This is the only place the adapter is attached to the list.
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Counts items per LETTERS index. Example: first letters A, A, Z and a digit give
     * letterCounts[1] = 2, [26] = 1 and [0] = 1. Any value other than the exact upper-case letters
     * A to Z, null included, is counted under '#'.
     */
    private void countLetters() {
        // Reset first, because the array is reused each time name order is applied.
        for (int i = 0; i < letterCounts.length; i++) {
            letterCounts[i] = 0;
        }

        for (int i = 0; i < scanItems.size(); i++) {
            ScanItem item = scanItems.get(i);
            Logger.debug(LOG_TARGET, "scan item firstLetter:" + item.firstLetter);
            if ("A".equals(item.firstLetter)) {
                letterCounts[1]++;
            } else if ("B".equals(item.firstLetter)) {
                letterCounts[2]++;
            } else if ("C".equals(item.firstLetter)) {
                letterCounts[3]++;
            } else if ("D".equals(item.firstLetter)) {
                letterCounts[4]++;
            } else if ("E".equals(item.firstLetter)) {
                letterCounts[5]++;
            } else if ("F".equals(item.firstLetter)) {
                letterCounts[6]++;
            } else if ("G".equals(item.firstLetter)) {
                letterCounts[7]++;
            } else if ("H".equals(item.firstLetter)) {
                letterCounts[8]++;
            } else if ("I".equals(item.firstLetter)) {
                letterCounts[9]++;
            } else if ("J".equals(item.firstLetter)) {
                letterCounts[10]++;
            } else if ("K".equals(item.firstLetter)) {
                letterCounts[11]++;
            } else if ("L".equals(item.firstLetter)) {
                letterCounts[12]++;
            } else if ("M".equals(item.firstLetter)) {
                letterCounts[13]++;
            } else if ("N".equals(item.firstLetter)) {
                letterCounts[14]++;
            } else if ("O".equals(item.firstLetter)) {
                letterCounts[15]++;
            } else if ("P".equals(item.firstLetter)) {
                letterCounts[16]++;
            } else if ("Q".equals(item.firstLetter)) {
                letterCounts[17]++;
            } else if ("R".equals(item.firstLetter)) {
                letterCounts[18]++;
            } else if ("S".equals(item.firstLetter)) {
                letterCounts[19]++;
            } else if ("T".equals(item.firstLetter)) {
                letterCounts[20]++;
            } else if ("U".equals(item.firstLetter)) {
                letterCounts[21]++;
            } else if ("V".equals(item.firstLetter)) {
                letterCounts[22]++;
            } else if ("W".equals(item.firstLetter)) {
                letterCounts[23]++;
            } else if ("X".equals(item.firstLetter)) {
                letterCounts[24]++;
            } else if ("Y".equals(item.firstLetter)) {
                letterCounts[25]++;
            } else if ("Z".equals(item.firstLetter)) {
                letterCounts[26]++;
            } else {
                //#
                letterCounts[0]++;
            }
        }

    }

    /**
     * 计算时间分区的数量
     */
    private void countTimeBuckets() {
        // Buckets each item by NetworkUtil.getDayDiff on its date divided by 1000: 0 is today, 1
        // to 7 the week, 8 to 30 the month, and above 30 older. A negative difference falls in no
        // bucket, so such an item is in none of the counts.
        final int DAY_BUCKET_INDEX = 0;
        final int WEEK_BUCKET_INDEX = 1;
        final int MONTH_BUCKET_INDEX = 2;
        final int OLDER_BUCKET_INDEX = 3;

        int dayCount = 0;
        int weekCount = 0;
        int monthCount = 0;
        int olderCount = 0;
        for (int i = 0; i < scanItems.size(); i++) {
            ScanItem item = scanItems.get(i);
            int dateDiff = NetworkUtil.getDayDiff(this, item.date / 1000);
            if (dateDiff == 0) {
                dayCount++;
                Logger.debug(LOG_TARGET, "dayCount:" + dayCount);
            } else if (dateDiff > 0 && dateDiff <= 7) {
                weekCount++;
            } else if (dateDiff > 7 && dateDiff <= 30) {
                monthCount++;
            } else if (dateDiff > 30) {
                olderCount++;
            }
        }
        Logger.debug(LOG_TARGET, "getTimeSortedTypeCount:" + dayCount + ";" + weekCount + ";"
                + monthCount + ";" + olderCount);
        // Stored in the index order day, week, month, older, which is the order the section
        // lookups walk.
        timeBucketCounts[DAY_BUCKET_INDEX] = dayCount;
        timeBucketCounts[WEEK_BUCKET_INDEX] = weekCount;
        timeBucketCounts[MONTH_BUCKET_INDEX] = monthCount;
        timeBucketCounts[OLDER_BUCKET_INDEX] = olderCount;

    }

    /**
     * Fills the count into the result string, e.g. 12 after a scan that found 12 files.
     */
    private void setResultCount(int count) {
        infoText.setText(String.format(getString(R.string.local_scan_result), count));
    }

    @Override
    public void onClick(View v) {
        // Handles the activity's own buttons and the three sort rows from SortPopup, which
        // register this activity as their listener.
        switch (v.getId()) {
            case R.id.local_book_backbtn:
                Logger.debug(LOG_TARGET, "back last page");
                onBackPressed();
                break;
            case R.id.local_book_title_sort:
                Logger.debug(LOG_TARGET, "select format type");
                formatFilter.show();
                break;
            case R.id.mobile:
                //启动手机目录管理相关的Activity
                Logger.debug(LOG_TARGET, "go into mobile page");
                // The directory screen reports the paths it imported back through onActivityResult
                // with REQUEST_IMPORT_DIR.
                startActivityForResult(new Intent(XXSYScanLocalBookActivity.this,
                        XXSYDirLocalBookActivity.class), REQUEST_IMPORT_DIR);
                ActivityTransition.applyAnimation(this);
                break;
            case R.id.sort_btn:
                Logger.debug(LOG_TARGET, "select sorted type");
                sortPopupRequested = true;
                showSortPopup();
                break;
            case R.id.az_sort:
                Logger.debug(LOG_TARGET, "name sorted");
                // Each sort row only records the choice; applySort then decides whether anything
                // changes.
                pendingSortType = SORT_TYPE_NAME;
                applySort();
                break;
            case R.id.time_sort:
                Logger.debug(LOG_TARGET, "time sorted");
                pendingSortType = SORT_TYPE_TIME;
                applySort();
                break;
            case R.id.size_sort:
                Logger.debug(LOG_TARGET, "size sorted");
                pendingSortType = SORT_TYPE_SIZE;
                applySort();
                break;
            case R.id.save_to_shelf:
                Logger.debug(LOG_TARGET, "save to shelf");
                saveToShelf();
                break;
            case R.id.selectall:
                Logger.debug(LOG_TARGET, "select all");
                this.toggleSelectAllButtons(true);
                // Rows left to import: 10 listed with 3 imported gives 7 on the save button.
                int toImport = listAdapter.getCount() - importedCount;
                this.saveToShelfView.setText(String.format(getString(R.string.local_scan_save_shelf),
                        toImport));
                // Only unimported rows that are not yet checked are set; imported rows are left
                // alone, since their checkbox is hidden.
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    boolean imported = listAdapter.getItems().get(i).imported;

                    if (!imported && !listAdapter.getCheckedStates().get(i)) {
                        listAdapter.setChecked(i, true);
                    }
                }
                this.listAdapter.notifyDataSetChanged();
                break;
            case R.id.cancelall:
                Logger.debug(LOG_TARGET, "cancel all");
                // Reverse of select all: every unimported check is cleared and the bottom bar is
                // hidden.
                this.saveToShelfView.setText(String.format(
                        getString(R.string.local_scan_save_shelf), 0));
                this.toggleSelectAllButtons(false);
                this.setBottomVisible(false);
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    boolean imported = listAdapter.getItems().get(i).imported;

                    if (!imported && listAdapter.getCheckedStates().get(i)) {
                        listAdapter.setChecked(i, false);
                    }
                }
                this.listAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }

    }

    /**
     * Shows the loading panel, then, on a worker thread, writes each checked unimported item: its
     * path flag goes into bookPrefs and a Book built from it into booksToImport. That list is
     * inserted through mDBHelper before MSG_SAVE_TO_SHELF is sent.
     */
    private void saveToShelf() {
        booksToImport.clear();
        scanDialogLayout.setVisibility(View.VISIBLE);
        progressText.setText(R.string.local_scan_import_loading);
        final XXSYScanLocalBookActivity activity = this;
        // Copies are taken on the UI thread before the worker starts. checkedStates has one entry
        // per item, since setItems builds it from the same list, so index i matches items.get(i).
        final HashMap<Integer, Boolean> checkedStates =
                new HashMap<Integer, Boolean>(listAdapter.getCheckedStates());
        // The ArrayList copy is shallow, so setting imported on an item below also changes the
        // ScanItem that the adapter and scanItems hold, and the refreshed list then shows it as
        // imported.
        final ArrayList<ScanItem> items = new ArrayList<ScanItem>(listAdapter.getItems());
        new Thread(new Runnable() {

            @Override
            public void run() {
                SharedPreferences.Editor editor = activity.bookPrefs.edit();
                for (int i = 0; i < checkedStates.size(); i++) {
                    ScanItem item = items.get(i);
                    // An item already marked imported is skipped even if its index is still
                    // checked, so each item is written at most once.
                    if (!item.imported && checkedStates.get(i)) {
                        item.imported = true;
                        editor.putBoolean(item.path, true);
                        Book book = new Book();
                        book.Title = item.fileName;
                        book.expandedName = item.expandName;
                        book.bookPath = item.path;
                        // Length is stored as decimal text, e.g. 20480 becomes '20480'; the insert
                        // time is the current time in milliseconds, also as text.
                        book.strLength = "" + item.fileLength;
                        book.isImported = 1;
                        book.progress = -1;//标记本地书籍未阅读时
                        book.InsertTime = "" + System.currentTimeMillis();
                        book.lastModifiedTime = item.date;

                        activity.booksToImport.add(book);
                    }
                }
                // commit writes the flags synchronously on this worker, before the books are
                // inserted.
                editor.commit();
                activity.mDBHelper.insertBooks(activity.booksToImport);
                // Also sent when nothing was checked; insertBooks then gets an empty list and the
                // count does not change.
                activity.sendMsg(MSG_SAVE_TO_SHELF, null);
            }
        }).start();

    }

    /**
     * 执行选择的排序,执行排序并改变标题或者提示不能执行相同排序
     */
    private void applySort() {
        // Picking the current type only shows a toast and leaves the popup open.
        if (sortType == pendingSortType) {
            Logger.debug(LOG_TARGET, "the same sorted.");
            ToastUtil.show(R.string.local_scan_sort_same);
        } else {
            // The popup exists here because only its rows lead to this method.
            sortPopup.dismiss();
            sortType = pendingSortType;
            // While the scan runs only the type is stored; MSG_SCAN_END sorts the list by it.
            if (!scanFinished) {
                updateHeaderView();
                saveSortType();
                return;
            }
            // Each case sets the pinned header for the new type before the list is sorted and
            // rebuilt.
            switch (sortType) {
                case SORT_TYPE_NAME:
                    updateHeaderView();
                    sortByName();
                    break;
                case SORT_TYPE_TIME:
                    updateHeaderView();
                    sortByTime();
                    break;
                case SORT_TYPE_SIZE:
                    updateHeaderView();
                    sortBySize();
                    break;
            }
            // Saved only when the type changed, so the next launch restores it in initData.
            saveSortType();
        }

    }

    /** 
    * 根据文件名称首字母排序<br>
     */
    private void sortByName() {
        // 排序失败时改用旧版归并排序重试
        try {
            // Sorts scanItems in place and rebuilds the adapter. If the sort throws, the legacy
            // merge sort property is set and the sort is tried once more; a second failure is
            // dropped and refreshList is not reached.
            Collections.sort(scanItems, new NameComparator());
            refreshList();
        } catch (Exception e) {
            try {
                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                Collections.sort(scanItems, new NameComparator());
                refreshList();
            } catch (Throwable t) {
            }
        }

    }

    /**
     * 根据扫描到文件时间前后排序
     */
    private void sortByTime() {
        try {
            // Same retry steps as sortByName. The sections from countTimeBuckets only line up if
            // this order keeps today, week, month and older items grouped in that sequence.
            Collections.sort(scanItems, new ScanItemDateComparator());
            refreshList();
        } catch (Exception e) {
            try {
                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                Collections.sort(scanItems, new ScanItemDateComparator());
                refreshList();
            } catch (Throwable t) {
            }
        }
    }

    /** 
    * 根据文件的大小排序<br>
     */
    private void sortBySize() {
        try {
            // Same retry steps as sortByName; size order has no sections, so refreshList counts
            // nothing.
            Collections.sort(scanItems, new ScanItemSizeComparator());
            refreshList();
        } catch (Exception e) {
            try {
                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                Collections.sort(scanItems, new ScanItemSizeComparator());
                refreshList();
            } catch (Throwable t) {
            }
        }

    }

    /** 
    * 持久化保存当前排序规则<br>
     */
    private void saveSortType() {
        // Stored under the key that initData reads.
        SharedPreferences.Editor editor = sortPrefs.edit();
        editor.putInt("localsorted", sortType);
        editor.commit();
    }

    /**
     * Called back by formatFilter, registered in setListeners; it sets the title to the chosen
     * format text.
     */
    @Override
    public void onFormatChanged(String label) {
        Logger.debug(LOG_TARGET, "filtrateFile: current select:" + label);
        this.formatLabel.setText(label);
    }

    /* 
    * 捕获按键事件<br>
    * @param keyCode
    * @param event
    * @return<br>
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //---如果按键为菜单键------------------------------------------------------------
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key opens the same sort popup as the sort button, and the event still goes
            // on to the base class.
            sortPopupRequested = true;
            showSortPopup();

        }

        return super.onKeyUp(keyCode, event);
    }

    /** 
    * 显示内部的排序popup<br>
     */
    private void showSortPopup() {
        // The first call creates the popup, whose constructor already shows it; later calls reuse
        // it.
        if (sortPopup == null) {
            sortPopup = new SortPopup(this.mContext);
        } else {
            sortPopup.show();
        }
    }

    /** 
    * 根据是否是全选加载对应的全选/取消按钮<br>
     */
    private void toggleSelectAllButtons(boolean isSelectAll) {
        // Exactly one of select all and cancel all is visible; true shows cancel all.
        if (isSelectAll) {
            this.selectAllView.setVisibility(View.GONE);
            this.cancelAllView.setVisibility(View.VISIBLE);
        } else {
            this.selectAllView.setVisibility(View.VISIBLE);
            this.cancelAllView.setVisibility(View.GONE);
        }
    }

    private void setBottomVisible(boolean visible) {
        if (visible) {
            bottomView.setVisibility(View.VISIBLE);
        } else {
            bottomView.setVisibility(View.GONE);
        }
    }

    /**
     * Widget cache stored as each row's tag, so recycled rows and onItemClick reach the widgets
     * without looking them up again.
     */
    public class ScanItemHolder {
        TextView sizeText;
        TextView nameText;
        TextView dateText;
        TextView importedText;
        CheckBox checkBox;
        ImageView icon;
    }

    /**
     * Keeps its own copy of the scan list and a position-to-checked map, and reports sections from
     * the activity's current sortType and count arrays.
     */
    public class LocalBookAdapter extends SectionedAdapter {

        private ArrayList<ScanItem> items = new ArrayList<ScanItem>();
        /**
         * One entry per item position, all false after initCheckedStates; getItemView unboxes each
         * value, so every position must have an entry.
         */
        private HashMap<Integer, Boolean> checkedStates;

        /**
         * @return the checkedStates
         */
        public HashMap<Integer, Boolean> getCheckedStates() {
            // Returns the live map; saveToShelf makes its own copy before handing it to a thread.
            return checkedStates;
        }

        /**
         * @return the items
         */
        public ArrayList<ScanItem> getItems() {
            return items;
        }

        /**
         * Resets every position to unchecked, e.g. 5 items give keys 0 to 4, all false.
         */
        public void initCheckedStates(ArrayList<ScanItem> items) {
            if (this.checkedStates == null) {
                this.checkedStates = new HashMap<Integer, Boolean>();
            } else {
                this.checkedStates.clear();
            }
            for (int i = 0; i < items.size(); i++) {
                this.checkedStates.put(i, false);
            }
        }

        public void setChecked(int position, boolean checked) {
            this.checkedStates.put(position, checked);
        }

        /**
         * Copies the given list and resets all checks; a null list leaves the adapter empty.
         */
        public void setItems(ArrayList<ScanItem> items) {
            if (items == null) {
                this.items = new ArrayList<ScanItem>();
            } else {
                this.items.clear();
                this.items.addAll(items);
            }
            this.initCheckedStates(this.items);
        }

        @Override
        public int getCount() {
            return items.size();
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
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
            // Time and name order show the section label above a row when the caller asks for it;
            // size order always hides it.
            if (sortType == SORT_TYPE_TIME) {
                TextView lSectionHeader = (TextView) view.findViewById(R.id.header);
                if (displaySectionHeader) {
                    lSectionHeader.setVisibility(View.VISIBLE);
                    lSectionHeader.setText(timeSortLabels[getSectionForPosition(position)]);
                } else {
                    lSectionHeader.setVisibility(View.GONE);
                }
            } else if (sortType == SORT_TYPE_NAME) {
                TextView nameSectionHeader = (TextView) view.findViewById(R.id.header);
                if (displaySectionHeader) {
                    nameSectionHeader.setVisibility(View.VISIBLE);
                    nameSectionHeader.setText(LETTERS[getSectionForPosition(position)]);
                } else {
                    nameSectionHeader.setVisibility(View.GONE);
                }
            } else {
                View nonSectionHeader = view.findViewById(R.id.header);
                nonSectionHeader.setVisibility(View.GONE);
            }
        }

        @Override
        public void bindView(View v, int position, int alpha) {
            // Fills the pinned header with the current section's label. alpha goes into the top
            // byte of the color, so 255 gives opaque black text and 128 half-transparent black.
            if (sortType == SORT_TYPE_TIME || sortType == SORT_TYPE_NAME) {
                TextView header = (TextView) v;
                header.setText(this.getSections()[this.getSectionForPosition(position)].toString());
                header.setBackgroundColor(0xFFD5D5D5);
                header.setTextColor(alpha << 24);
            }
        }

        @Override
        protected void loadMore(int page) {
        }

        @Override
        public int getPositionForSection(int section) {
            int pos = 0;
            // Size order has no sections, so every section starts at position 0.
            if (sortType != SORT_TYPE_TIME && sortType != SORT_TYPE_NAME) {
                return pos;
            }
            // Out-of-range sections are clamped to the first or last one.
            int len = sortType == SORT_TYPE_TIME ? timeSortLabels.length : LETTERS.length;
            if (section <= 0)
                section = 0;
            else if (section >= len)
                section = len - 1;
            // Adds up section sizes until it reaches the requested section. With time counts 2, 3,
            // 0, 5, section 2 returns 5, and so does section 3, because section 2 is empty.
            for (int i = 0; i < len; i++) {
                if (section == i) {
                    return pos;
                }
                pos += sortType == SORT_TYPE_TIME ? timeBucketCounts[i] : letterCounts[i];
            }
            return 0;

        }

        @Override
        public int getSectionForPosition(int position) {
            if (sortType != SORT_TYPE_TIME && sortType != SORT_TYPE_NAME) {
                return 0;
            }
            int len = sortType == SORT_TYPE_TIME ? timeSortLabels.length : LETTERS.length;
            int pos = 0;
            // Each section covers positions pos to pos plus its count minus one. With counts 2, 3,
            // 0, 5, position 4 is in section 1 (positions 2 to 4) and position 5 in section 3;
            // positions past the total give 0.
            for (int i = 0; i < len; i++) {
                int diff = sortType == SORT_TYPE_TIME ? timeBucketCounts[i] : letterCounts[i];
                if (position >= pos && position < pos + diff) {
                    return i;
                }
                pos += diff;
            }

            return 0;
        }

        @Override
        public Object[] getSections() {
            // Size order reports no sections.
            if (sortType == SORT_TYPE_SIZE) {
                return new String[0];
            }
            return sortType == SORT_TYPE_TIME ? timeSortLabels : LETTERS;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            View localView = null;
            ScanItemHolder localBaseItem = null;
            // Widgets are inflated and cached only for a new row; a recycled row brings its holder
            // along as its tag.
            if (convertView == null) {
                localBaseItem = new ScanItemHolder();
                LayoutInflater inflater = XXSYScanLocalBookActivity.this.getLayoutInflater();
                localView = inflater.inflate(R.layout.localbook_list_item, null);
                localBaseItem.icon = (ImageView) localView.findViewById(R.id.fileicon);
                localBaseItem.nameText = (TextView) localView.findViewById(R.id.filename);
                localBaseItem.dateText = (TextView) localView.findViewById(R.id.filedate);
                localBaseItem.sizeText = (TextView) localView.findViewById(R.id.filesize);
                localBaseItem.checkBox = (CheckBox) localView.findViewById(R.id.file_checkBox);
                localBaseItem.importedText = (TextView) localView.findViewById(R.id.file_imported);
                localView.setTag(localBaseItem);
            } else {
                localBaseItem = (ScanItemHolder) convertView.getTag();
                localView = convertView;
            }

            ScanItem info = items.get(position);
            // Icons follow the format codes set in onFind; 0 and any other code show the txt icon.
            switch (info.format) {
                case 1:
                    localBaseItem.icon.setImageResource(R.drawable.local_epub);
                    break;
                case 2:
                    localBaseItem.icon.setImageResource(R.drawable.local_umd);
                    break;
                default:
                    localBaseItem.icon.setImageResource(R.drawable.local_txt);
            }
            localBaseItem.checkBox.setChecked(checkedStates.get(position));
            localBaseItem.nameText.setText(info.fileName);
            // The date is divided by 1000 and narrowed to int before being formatted as
            // year-month-day.
            localBaseItem.dateText.setText(NetworkUtil.formatDate((int) (info.date / 1000), "yyyy-MM-dd"));
            Logger.debug(LOG_TARGET, "length:" + info.fileLength);
            localBaseItem.sizeText.setText(NetworkUtil.formatSize(info.fileLength));
            // Imported rows show the imported label in place of the checkbox, so they cannot be
            // checked from the list.
            if (info.imported) {
                localBaseItem.importedText.setVisibility(View.VISIBLE);
                localBaseItem.checkBox.setVisibility(View.GONE);
            } else {
                localBaseItem.importedText.setVisibility(View.GONE);
                localBaseItem.checkBox.setVisibility(View.VISIBLE);
            }

            return localView;
        }

    }

    /**
     * Taps on imported rows do nothing. Otherwise the checkbox toggles, its state goes into the
     * adapter map, and the checked unimported rows are counted again for the save label.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ScanItemHolder item = (ScanItemHolder) view.getTag();
        ScanItem si = listAdapter.getItems().get(position);
        if (!si.imported) {
            item.checkBox.toggle();
            listAdapter.setChecked(position, item.checkBox.isChecked());
            int count = listAdapter.getItems().size();
            int checked = 0;
            for (int i = 0; i < count; i++) {
                boolean imported = listAdapter.getItems().get(i).imported;
                if (!imported && listAdapter.getCheckedStates().get(i)) {
                    checked++;
                }
            }
            if (checked > 0) {
                this.saveToShelfView.setText(String.format(
                        getString(R.string.local_scan_save_shelf), checked));
                if (bottomView.getVisibility() == View.GONE) {
                    this.setBottomVisible(true);
                }
                // When every remaining row is checked, the cancel all button shows: 10 items, 3
                // imported and 7 checked give 3 + 7 = 10.
                if (importedCount + checked == count) {
                    this.toggleSelectAllButtons(true);
                } else {
                    this.toggleSelectAllButtons(false);
                }
            } else {
                // With no checks left the bottom bar is hidden.
                if (bottomView.getVisibility() == View.VISIBLE) {
                    this.setBottomVisible(false);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the directory screen is handled; the result is passed on
        // so this screen's caller knows books were added.
        if (requestCode == REQUEST_IMPORT_DIR && resultCode == RESULT_OK) {
            this.setResult(RESULT_OK);
            ArrayList<String> importedPaths = data
                    .getStringArrayListExtra("dirImportedPaths");
            // Each returned path marks the first scan item with the same path as imported and
            // counts it; paths not in the list are ignored.
            for (int i = 0; i < importedPaths.size(); i++) {
                String p = importedPaths.get(i);
                for (int j = 0; j < this.scanItems.size(); j++) {
                    ScanItem item = scanItems.get(j);
                    if (p.equals(item.path)) {
                        item.imported = true;
                        importedCount++;
                        break;
                    }
                }
            }
            // Rebuilding the adapter also clears every check mark in the list, so the save label
            // and bottom bar are reset to match.
            saveToShelfView.setText(String.format(getString(R.string.local_scan_save_shelf), 0));
            setBottomVisible(false);
            listAdapter.setItems(scanItems);
            listAdapter.notifyDataSetChanged();
        }
    }
}
