/*
 * Loads the bookshelf's history list and keeps it in step with the server. refresh starts a
 * database read on a background thread, and its DATABASE_LOAD_RSP message reaches
 * refreshCurrentTabData through handleMessage. On a first launch with an empty history and a
 * network, that method asks for recommended books instead; their reply is saved and fed back into
 * refreshCurrentTabData. Once a list is shown, the first draw also runs syncHistory. historyBooks
 * is the shared state: the database thread, the message handler and the server callbacks each
 * replace it, and two flags in the preferences file ("historyfirstlaunch" and "vip") decide the
 * branches.
 */
package com.nornenex.bookshelf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Message;

import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookshelf.views.BookCallbacks;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;

import java.util.ArrayList;

/**
 * 书架界面在普通流程下的数据加载处理器。
 * <p>
 * 主要任务：
 * <ol>
 *     <li>首次启动时，若`历史书`为空且网络可用，则从服务器下载推荐书籍；</li>
 *     <li>从数据库读取历史书；</li>
 *     <li>将历史书从数据库提取出来之后，与服务器同步；</li>
 *     <li>下载推荐书失败时通知回调者；</li>
 * </ol>
 */
public class BookshelfLoader extends BasePresenter implements
        HistoryPresenter {

    /**
     * Logging settings used by every log call in this class; the tag is the simple class name.
     */
    private static final Logger.LogConfig LOG_CONFIG = new Logger.LogConfig() {
        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return BookshelfLoader.class.getSimpleName();
        }
    };

    /**
     * The three response codes are this base plus 1, 2 and 3, which keeps them distinct as cases
     * in handleMessage's switch.
     */
    private static final int DATABASE_LOAD_REQ = 0x4030000;
    public static final int DATABASE_LOAD_RSP = DATABASE_LOAD_REQ + 0x1;
    public static final int RECOMMEND_LOAD_RSP = DATABASE_LOAD_REQ + 0x2;
    public static final int RECOMMEND_LOAD_ERROR_RSP = DATABASE_LOAD_REQ + 0x3;


    /**
     * Stays true until the first database result passes through refreshCurrentTabData, which turns
     * it off and runs syncHistory at that point.
     */
    private boolean firstDraw = true;

    private BookCallbacks callbacks;
    /**
     * Replaced as a whole, not filled in place, by the database load, the recommend reply and the
     * book-list callback, so a list handed to a callback earlier can differ from the current one.
     */
    private ArrayList<Entity.Book> historyBooks;

    private SharedPreferences preferences;

    private Activity activity;

    /**
     * These static accessors let other classes in the package read and replace the private
     * callbacks and history list.
     */
    static BookCallbacks getCallback(BookshelfLoader loader) {
        return loader.callbacks;
    }

    static ArrayList<Entity.Book> getBookList(BookshelfLoader loader) {
        return loader.historyBooks;
    }

    static void setBookList(BookshelfLoader loader, ArrayList<Entity.Book> books) {
        loader.historyBooks = books;
    }

    public BookshelfLoader(BookCallbacks callbacks, Activity context) {
        this.callbacks = callbacks;
        this.activity = context;
        preferences  = this.activity.getSharedPreferences("prefercehistoryfirstlaunch", 0);
        // historyBooks is always null at this point, so every loader starts with an empty,
        // non-null list.
        if (null == historyBooks) {
            historyBooks = new ArrayList<>();
        }
    }

    @Override
    public void refresh() {
        // Until the first result clears firstDraw, each call shows the error callback and starts
        // another database thread.
        if (firstDraw) {
            callbacks.onLoadError();
            loadFromDatabase();
        }
    }

    /**根据书籍列表的变化，对历史页面进行刷新 */
    private void refreshCurrentTabData() {
        Logger.info(LOG_CONFIG, "RefreshCurrentTabData: XXSYBookShelfFragment.HISTORY_INDEX");
        if (historyBooks != null) {
            Logger.debug(LOG_CONFIG, "getFirstLaunch: " + isFirstLaunch() + "; history size: " + historyBooks.size());
        }
        // The recommend branch needs all of these: the stored first-launch flag (true when never
        // written), an empty list, an activity and a network. If any one fails, the code falls
        // through and shows the history as it is.
        if (isFirstLaunch() && historyBooks != null && historyBooks.size() == 0 && activity != null
                && NetworkUtil.isNetworkAvailable()) {
            loadRecommend();
            return;
        }
        // Clearing the flag here means a later empty history is shown as empty rather than
        // triggering another recommend request.
        setFirstLaunch(false);
        callbacks.onBooksRemoved(historyBooks);
        if (firstDraw) {
            firstDraw = false;
            syncHistory();
        }
    }

    private void handleRecommendRsp(WebWrapper.GetRecommendRsp rsp) {
        // A reply with no data keeps the current list and still runs the steps below.
        if (rsp.Data == null) {
            Logger.error(LOG_CONFIG, activity.getString(R.string.no_net_recommend_books));
        } else {
            historyBooks.clear();
            // The recommended books become the history list and are written to the database, so
            // the next database load returns them.
            historyBooks = rsp.Data;
            DatabaseHelper databaseHelper = AppManager.getWeakHandler();
            databaseHelper.saveBooks(historyBooks);
        }
        callbacks.onEmptyState();
        // The flag is cleared before re-entering refreshCurrentTabData, so that call skips the
        // recommend branch even when no books arrived, and it goes on to notify and sync.
        if (isFirstLaunch()) {
            setFirstLaunch(false);
        }
        refreshCurrentTabData();
    }

    /**从数据库读取书籍信息 */
    private void loadFromDatabase() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The old list object is cleared first. If both reads below throw, historyBooks
                // stays that same now-empty list.
                historyBooks.clear();
                try {
                    DatabaseHelper databaseHelper = AppManager.getWeakHandler();
                    historyBooks = databaseHelper.getHistoryBooks();
                } catch (Throwable e) {
                    NetworkUtil.handleError();
                    try {
                        DatabaseHelper databaseHelper = AppManager.getWeakHandler();
                        historyBooks = databaseHelper.getHistoryBooks();
                    } catch (Throwable e1) {
                    }
                }
                Logger.debug(LOG_CONFIG, "mHisBooks.size():" + historyBooks.size());
                // The result goes back through handleMessage as DATABASE_LOAD_RSP, which calls
                // refreshCurrentTabData.
                sendMessage(DATABASE_LOAD_RSP, null);
            }
        }).start();
    }

    /**
     * 向服务器请求推荐书籍列表。
     * <p>
     * 本方法是<b>异步</b>调用，会返回RECOMMEND_LOAD_RSP/RECOMMEND_LOAD_ERROR_RSP信息。
     */
    @Override
    public void loadRecommend() {
        // A transport result of 0 with a non-null response and code 0 sends RECOMMEND_LOAD_RSP.
        // Any other code, a transport failure or a null response sends RECOMMEND_LOAD_ERROR_RSP.
        WebWrapper.getRecommend(new WebWrapper.GetRecommendReq(3, UserSession.getUserToken(activity)), new WebWrapper.GetRecommendCb() {

            @Override
            public void onGetRecommend(int result, WebWrapper.GetRecommendRsp rsp) {
                Logger.info(LOG_CONFIG, "onGetRecommend: result:" + result);
                if (result == 0 && rsp != null) {
                    if (rsp.Code == 0) {
                        sendMessage(RECOMMEND_LOAD_RSP, rsp);
                    } else {
                        sendMessage(RECOMMEND_LOAD_ERROR_RSP, null);
                    }
                } else {
                    sendMessage(RECOMMEND_LOAD_ERROR_RSP, null);
                }
            }
        });
    }

    /**
     * 从本地数据库读取历史书籍。
     * <p>
     * 本方法是<b>异步</b>调用，会返回DATABASE_LOAD_RSP信息
     */
    @Override
    public void loadHistoryData() {
        // Only the start of the thread runs inside this try; read failures happen on the
        // background thread and are handled in loadFromDatabase.
        try {
            loadFromDatabase();
        } catch (Exception e) {
        }
    }
    /**
     * 本地历史书与服务器进行同步。
     * <p>
     * 若没有历史书或没有网络连接，则直接显示本地历史书数据；
     * 否则向服务器请求历史书的更新时间，必要时重新获取书籍信息。
     */
    private void syncHistory() {
        // With no books there are no ids to send, so the local list is shown without contacting
        // the server.
        if (historyBooks == null || historyBooks.size() == 0 || !NetworkUtil.isNetworkAvailable()) {
            callbacks.onBooksRemoved(historyBooks);
            return;
        }

        // Ids are joined with commas and the trailing comma is cut off, so books 12 and 34 give
        // "12,34". The size check above ensures there is at least one comma to remove.
        StringBuilder buffer = new StringBuilder();
        for (Entity.Book book : historyBooks) {
            buffer.append(book.Id + ",");
        }
        String lastBooks = buffer.toString().trim();
        lastBooks = lastBooks.substring(0, lastBooks.length() - 1);
        Logger.info(LOG_CONFIG, "bookids:" + lastBooks);
        // The reply stores the new update times, reads the history back and redraws it on the
        // UI thread.
        WebWrapper.getHistoryUpdateTime(new WebWrapper.GetHistoryUpdateTimeReq(
                lastBooks, UserSession.getUserToken(activity)), new HistoryLoadCallback(this));

        // The "vip" flag reads true when never stored, so the first sync also fetches the full
        // book list. The flag is then cleared, so later syncs only ask for update times.
        if (isVip()) {
            setVip(false);
            WebWrapper
                    .getBookList(
                            new WebWrapper.GetBookListReq(
                                    lastBooks, UserSession.getUserToken(activity)),
                            new WebWrapper.GetBookListCb() {
                                @Override
                                public void onGetBookList(int status,
                                                          WebWrapper.GetBookListRsp rsp) {
                                    // Only a transport result of 0 with a non-null reply, code 0
                                    // and data updates anything; any other reply leaves the
                                    // database and list unchanged.
                                    if (status == 0 && rsp != null
                                            && rsp.Code == 0 && rsp.Data != null) {
                                        {
                                            AppManager.getWeakHandler().replaceBooks(rsp.Data);
                                            historyBooks = AppManager
                                                    .getWeakHandler().getHistoryBooks();
                                            callbacks.onBooksChanged(historyBooks);
                                        }

                                    }
                                }
                            });
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Dispatches the codes sent through sendMessage. Database results redraw the list,
        // recommend data is saved and shown, and a recommend failure asks the callbacks to retry.
        switch (msg.what) {
            case DATABASE_LOAD_RSP:
                Logger.info(LOG_CONFIG, "HistoryPresenterCompl onHandleMessage: DATABASE_LOAD_RSP");
                refreshCurrentTabData();
                break;
            case RECOMMEND_LOAD_RSP:
                Logger.info(LOG_CONFIG, "HistoryPresenterCompl onHandleMessage: RECOMMEND_LOAD_RSP");
                handleRecommendRsp((WebWrapper.GetRecommendRsp) msg.obj);
                break;
            case RECOMMEND_LOAD_ERROR_RSP:
                Logger.info(LOG_CONFIG, "HistoryPresenterCompl onHandleMessage: RECOMMEND_LOAD_ERROR_RSP");
                callbacks.onRetry();
                break;
            default:
                break;
        }
    }

    /**
     * The write uses commit, so it completes before isFirstLaunch is next read.
     */
    private void setFirstLaunch(boolean firstLaunch) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("historyfirstlaunch", firstLaunch);
        editor.commit();
    }

    /**
     * Defaults to true, so a fresh install counts as a first launch.
     */
    private boolean isFirstLaunch() {
        return preferences.getBoolean("historyfirstlaunch", true);
    }

    private void setVip(boolean vip) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("vip", vip);
        editor.commit();
    }

    /**
     * Defaults to true, so the full book-list request runs until setVip(false) has been stored.
     */
    private boolean isVip() {
        return preferences.getBoolean("vip", true);
    }
}
