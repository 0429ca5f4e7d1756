/*
 * Gives the app an asynchronous front end to WebService: each public static method hands its
 * request and callback to one shared fixed pool of 64 threads and returns at once, and the pooled
 * task makes the WebService call. Most endpoints come as a set of an abstract callback, a response
 * holder extending BaseConcreteResponse, and a request extending BaseRequest whose constructor
 * encodes every parameter with NetworkUtil.encode and then builds sign from those encoded pairs.
 * Because sign is computed only in the constructor, request fields must be set through it and not
 * changed later. Three batch helpers chain single calls one after another from each callback,
 * advancing a mutable index in a plain request object. batchDownload and batchSetBookcase stop at
 * the first failing step, while batchTest carries on to the end.
 */
package com.nornenex.app.webservice;

import com.google.gson.JsonArray;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebWrapper {
	/**
	 * Upper bound on concurrent WebService calls. Tasks submitted while 64 are already running
	 * wait in the pool's queue instead of failing.
	 */
	private static final int MAX_THREADS = 64;

	/**
	 * Static and created when the class loads. Every wrapper method and batch helper submits to
	 * this one pool, so a long batch competes with single calls for the same 64 threads.
	 */
	private static ExecutorService mThreadPool = Executors.newFixedThreadPool(MAX_THREADS);

	/**
	 * Log settings passed to every Logger call in this class: level 0, with the class's simple
	 * name as the tag.
	 */
	private static final Logger.LogConfig logger = new Logger.LogConfig() {
		@Override
		public int logLevel() {
			return 0;
		}

		@Override
		public String tag() {
			return WebWrapper.class.getSimpleName();
		}
	};

	public static String getToken() {
		return null;
	}

	/**
	 * Callback for getSettingInfo. Unlike most callbacks here it does not extend
	 * WebService.BaseCallback, and it receives a message string and an ExpanderItemList directly
	 * instead of a response object.
	 */
	public abstract static class GetSettingInfoCb {
		public abstract void onGetSettingInfo(int resultCode, String Message, Entity.ExpanderItemList data);
	};

	/**
	 * Takes no request object and builds no sign. The callback is passed straight to
	 * WebService.getSettingInfo on a pool thread, and this method returns before any result
	 * exists.
	 */
	public static void getSettingInfo(final GetSettingInfoCb cb) {
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				WebService.getSettingInfo(cb);
			}
		});
	}

	/**
	 * Also outside BaseCallback. The result arrives as an UpdateVersionInfo holder paired with an
	 * int result code.
	 */
	public abstract static class UpdateVersionInfoCb {
		public abstract void onUpdateVersionInfo(int resultCode, UpdateVersionInfo data);
	}

	/**
	 * Plain holder of version strings. Nothing here encodes or signs it, and it carries no
	 * response code or message fields of its own.
	 */
	public static class UpdateVersionInfo {
		public String version;
		public String updateContent;
		public String patchVersion;
		public String oldVersion;
		public String oldPatchVersion;
	}

	/**
	 * Like getSettingInfo, it sends no parameters and no sign. Only the callback crosses to the
	 * pool thread.
	 */
	public static void updateVersionInfo(final UpdateVersionInfoCb cb) {
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				WebService.updateVersionInfo(cb);
			}
		});
	}

        /**
         * The first callback built on BaseCallback. resultCode comes alongside data, and elsewhere
         * in this class 0 is treated as success, with data.Code checked separately for a
         * server-side failure.
         */
        public abstract static class GetBookListCb extends WebService.BaseCallback {
            public abstract void onGetBookList(int resultCode, GetBookListRsp data);
        }
        /**
         * Response for getBookList. Data is a list of books, and Attachments is kept as a raw
         * string.
         */
        public static class GetBookListRsp extends WebService.BaseConcreteResponse{
            public String Attachments;
            public ArrayList<Entity.Book> Data;
        }
    /**
     * Shows the pattern every signed request here follows: the fields hold encoded values, and
     * sign is derived from those same fields. Changing a field after construction therefore leaves
     * sign describing the old value.
     */
    public static class GetBookListReq extends WebService.BaseRequest {
        public String ids;
        public String userid;

        /**
         * ids is passed through as one string, so any separator between several ids must already
         * be inside idsValue; it is encoded together with them.
         */
        public GetBookListReq(String idsValue, String useridValue) {
            ids = NetworkUtil.encode(idsValue);
            userid = NetworkUtil.encode(useridValue);
            // The pairs are built from the already-encoded fields, then the joined string is
            // encoded once more. For ids "12" and userid "7", the array is {"ids=" + encode("12"),
            // "userid=" + encode("7")}. A field that is added to the class but not to this array
            // is left out of the sign.
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                new String[]{
                    "ids=" + ids,
                    "userid=" + userid
        }));
            // sign is inherited from BaseRequest. This assignment is the only place it gets a
            // value for this request.
            sign = postSign;
        }
    }
    /**
     * Returns at once. req and cb are captured by the pooled task, so the caller should leave req
     * untouched until the callback has fired.
     */
    public static void getBookList(final GetBookListReq req, final GetBookListCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getBookList(req, cb);
            }
        });
    }
	
	public abstract static class DeleteBookcaseCb extends WebService.BaseCallback {
		public abstract void onDeleteBookcase(int resultCode, DeleteBookcaseRsp data);
	}

	/**
	 * Response for deleteBookcase. Data is a plain string here rather than a list.
	 */
	public static class DeleteBookcaseRsp extends WebService.BaseConcreteResponse {
		public String Attachments;
		public String Data;
	}

	public static class DeleteBookcaseReq extends WebService.BaseRequest {
		public String userid;
		public String bookid;
        public String site;

		/**
		 * site arrives as an int and is turned into its decimal text before encoding; for example,
		 * 3 becomes "3" and is then encoded like the other values.
		 */
		public DeleteBookcaseReq(String userid,String bookid, int site) {
            this.userid = NetworkUtil.encode(userid);
			this.bookid = NetworkUtil.encode(bookid);
			this.site = NetworkUtil.encode(String.valueOf(site));

            // The pair order is userid, bookid, site, matching the field order. The sign depends
            // only on what this array holds.
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                new String[]{
                    "userid=" + this.userid,
                    "bookid=" + this.bookid,
                    "site=" + this.site
            }));
			sign = postSign;
			
		}
	}

	/**
	 * Forwards to WebService.deleteBookcase on a pool thread. No IllegalAccessException is caught
	 * here, unlike some wrappers further down.
	 */
	public static void deleteBookcase(final DeleteBookcaseReq req, final DeleteBookcaseCb cb) {
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				WebService.deleteBookcase(req, cb);
			}
		});
	}

	public abstract static class GetBookcaseListCb extends WebService.BaseCallback {
		public abstract void onGetBookcaseList(int resultCode, GetBookcaseListRsp data);
	}

	/**
	 * Same shape as GetBookListRsp: a list of books in Data and a raw string in Attachments.
	 */
	public static class GetBookcaseListRsp extends WebService.BaseConcreteResponse {
		public String Attachments;
		public ArrayList<Entity.Book> Data;
	}

	public static class GetBookcaseListReq extends WebService.BaseRequest {
        public String userid;
        public String index;
        public String size;

		/**
		 * index and size are paging values sent as decimal strings; for example, index 2 and size
		 * 20 become "2" and "20". Nothing here rejects negative or zero values, so they reach
		 * WebService unchanged.
		 */
		public GetBookcaseListReq(String uid, int index, int size) {
            this.userid = NetworkUtil.encode(uid);
            this.index = NetworkUtil.encode(String.valueOf(index));
            this.size = NetworkUtil.encode(String.valueOf(size));
            // All three encoded paging fields enter the sign in field order. Changing the page
            // after construction would therefore need a new request object.
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                new String[]{
                    "userid=" + this.userid,
                    "index=" + this.index,
                    "size=" + this.size
            	}));
			this.sign = postSign;
		}
	}

	public static void getBookcaseList(final GetBookcaseListReq req, final GetBookcaseListCb cb) {
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				WebService.getBookcaseList(req, cb);
			}
		});
	}

	/**
	 * Used both by callers of setBookcase directly and by batchSetBookcase, which forwards each
	 * successful step to such a callback.
	 */
	public abstract static class SetBookcaseCb extends WebService.BaseCallback {
		public abstract void onSetBookcase(int resultCode, SetBookcaseRsp data);
	}

	public static class SetBookcaseRsp extends WebService.BaseConcreteResponse {
		public String Attachments;
		public String Data;
	}

	public static class SetBookcaseReq extends WebService.BaseRequest {
		public String userid;
        public String bookid;
        public String chapterid;
        public String site;

		/**
		 * Note the parameter order: chapterid first, then userid, bookid and site.
		 * batchSetBookcase relies on this order when it passes "0" as the chapterid.
		 */
		public SetBookcaseReq(String chapterid, String userid, String bookid, int site) {
            this.userid = NetworkUtil.encode(userid);
			this.bookid = NetworkUtil.encode(bookid);
			this.chapterid = NetworkUtil.encode(chapterid);
			this.site = NetworkUtil.encode(String.valueOf(site));
			
			// All four encoded fields enter the sign, including chapterid when it is "0". The pair
			// order is userid, bookid, chapterid, site, which differs from the parameter order.
			String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                new String[]{
                    "userid=" + this.userid,
                    "bookid=" + this.bookid,
                    "chapterid=" + this.chapterid,
                    "site=" + this.site
            }));
			sign = postSign;
		}
	}

	/**
	 * Each call is its own pool task. batchSetBookcase calls this once per book, issuing the next
	 * call only after the previous callback has run.
	 */
	public static void setBookcase(final SetBookcaseReq req, final SetBookcaseCb cb) {
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				WebService.setBookcase(req, cb);
			}
		});
	}

    public abstract static class GetChapteDetailCb extends WebService.BaseCallback {
        public abstract void onGetChapteDetail(int resultCode, GetChapteDetailRsp data);
    }

    /**
     * Unlike most responses here, Attachments is an int, and Data is a single Chapter rather than
     * a list.
     */
    public static class GetChapteDetailRsp extends WebService.BaseConcreteResponse {
        public Entity.Chapter Data;
        public int Attachments;
    }

    public static class GetChapteDetailReq extends WebService.BaseRequest {
        public String chapterid;
        public String userid;
        public String updatetime;
        public String ahead;

        /**
         * The parameters run userid then chapterid, the reverse of the field declarations, so
         * callers must not swap them.
         */
        public GetChapteDetailReq(String userid,String chapterid, String updatetime, String ahead) {
            this.chapterid = NetworkUtil.encode(chapterid);
            this.userid = NetworkUtil.encode(userid);
            // Spaces in updatetime are swapped for %20 before encoding, so "a b" becomes "a%20b"
            // and that text then goes through NetworkUtil.encode. A null updatetime skips the
            // replace and is handed to encode as is; batchDownload always passes null here.
            if (updatetime != null)
                updatetime = updatetime.replace(" ", "%20");
            this.updatetime = NetworkUtil.encode(updatetime);
            this.ahead = NetworkUtil.encode(ahead);

            // updatetime enters the sign in its replaced and encoded form, so the signed text
            // matches the field exactly.
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                new String[]{
                    "userid=" + this.userid,
                    "chapterid=" + this.chapterid,
                    "updatetime=" + this.updatetime,
                    "ahead=" + this.ahead
            }));
            sign = postSign;
		}
	}

    /**
     * The method name lacks the r but forwards to WebService.getChapterDetail. batchDownload
     * drives it once per chapter.
     */
    public static void getChapteDetail(final GetChapteDetailReq req, final GetChapteDetailCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getChapterDetail(req, cb);
            }
        });
    }

    public abstract static class GetBookDirectoryCb extends WebService.BaseCallback {
        public abstract void onGetBookDirectory(int resultCode, GetBookDirectoryRsp data);
    }

    /**
     * Response for the book directory. Data is the list of chapters, and Attachments is a raw
     * string.
     */
    public static class GetBookDirectoryRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public ArrayList<Entity.Chapter> Data;
    }

    public static class GetBookDirectoryReq extends WebService.BaseRequest {
        public String bookid;
        public String userid;
        public String updatetime;

        /**
         * The parameters arrive as bookid, updatetime, userid. updatetime gets the same
         * space-to-%20 step as in GetChapteDetailReq, guarded against null in the same way.
         */
        public GetBookDirectoryReq(String bookid, String updatetime,String userid) {

            this.bookid = NetworkUtil.encode(bookid);
            this.userid = NetworkUtil.encode(userid);
            if (updatetime != null)
                updatetime = updatetime.replace(" ", "%20");
            this.updatetime = NetworkUtil.encode(updatetime);

            // The sign order is userid, bookid, updatetime, which differs from the parameter
            // order.
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                new String[]{
                    "userid=" + this.userid,
                    "bookid=" + this.bookid,
                    "updatetime=" + this.updatetime
            }));
			sign = postSign;
		}
	}

    public static void getBookDirectory(final GetBookDirectoryReq req, final GetBookDirectoryCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getBookDirectory(req, cb);
            }
        });
    }

    public abstract static class GetRecommendCb extends WebService.BaseCallback {
        public abstract void onGetRecommend(int resultCode, GetRecommendRsp data);
    }

    public static class GetRecommendRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public ArrayList<Entity.Book> Data;
    }

    public static class GetRecommendReq extends WebService.BaseRequest {
        public String count;
        public String userid;

        /**
         * num is the requested count, sent under the name count as decimal text. For example, 6
         * becomes "6" before encoding.
         */
        public GetRecommendReq(int num,String userid) {
            this.userid = NetworkUtil.encode(userid);
            this.count = NetworkUtil.encode(String.valueOf(num));
            
            // Two pairs, userid then count. Their order matches the field assignments above.
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                new String[]{
                    "userid=" + this.userid,
                    "count=" + this.count
            }));
			sign = postSign;
		}
	}

    public static void getRecommend(final GetRecommendReq req, final GetRecommendCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getRecommend(req, cb);
            }
        });
    }

    public abstract static class GetHistoryUpdateTimeCb extends WebService.BaseCallback {
        public abstract void onGetHistoryUpdateTime(int resultCode, GetHistoryUpdateTimeRsp data);
    }

    public static class GetHistoryUpdateTimeRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public ArrayList<Entity.Book> Data;
    }

    public static class GetHistoryUpdateTimeReq extends WebService.BaseRequest {
        public String bookids;
        public String userid;

        /**
         * bookIds is one string covering several books. It is encoded and signed as a whole,
         * separators included.
         */
        public GetHistoryUpdateTimeReq(String bookIds,String userid) {
            this.userid = NetworkUtil.encode(userid);
            this.bookids = NetworkUtil.encode(bookIds);
            
            // The trailing comma after the last pair is legal in a Java array initializer and adds
            // no element, so the array has two entries.
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                new String[]{
                    "bookids=" + this.bookids,
                    "userid=" + this.userid,
            }));
			sign = postSign;
		}
	}

    /**
     * This WebService method declares IllegalAccessException. Here it is only printed and then
     * dropped, so nothing in this wrapper reports it to cb.
     */
    public static void getHistoryUpdateTime(final GetHistoryUpdateTimeReq req, final GetHistoryUpdateTimeCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WebService.getHistoryUpdateTime(req, cb);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public abstract static class GetServerTimeCb extends WebService.BaseCallback {
        public abstract void onGetServerTime(int resultCode, GetServerTimeRsp data);
    }

    public static class GetServerTimeRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public String Data;
    }

    public static class GetServerTimeReq extends WebService.BaseRequest {

        public String userid;
        /**
         * Logs the raw, unencoded user id at debug level before encoding it into the field.
         */
        public GetServerTimeReq(String uid) {

            Logger.debug(logger, "userid:" + uid);
            this.userid = NetworkUtil.encode(uid);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                new String[]{
                    "userid=" + this.userid
            }));
			sign = postSign;
		}
	}

    /**
     * Same catch as getHistoryUpdateTime: an IllegalAccessException is printed, and this wrapper
     * never passes it on to cb.
     */
    public static void getServerTime(final GetServerTimeReq req, final GetServerTimeCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WebService.getServerTime(req, cb);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public abstract static class UploadPagePathDataCb extends WebService.BaseCallback {
        public abstract void onUploadPagePathData(int resultCode, UploadPagePathDataRsp data);
    }

    public static class UploadPagePathDataRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        /**
         * Data is a boolean here, not a string, so a successful upload comes back as true or
         * false.
         */
        public boolean Data;
    }

    public static class UploadPagePathDataReq extends WebService.BaseRequest {

        public String userid;
        public String imei;
        public String cid;
        public String content;
        /**
         * content is encoded and signed but left out of the debug log, which records only userid,
         * imei and cid in their raw form.
         */
        public UploadPagePathDataReq(String uid,String imei, String cid, String content) {

            Logger.debug(logger, "userid:" + uid + " ,imei:" + imei + " ,cid:" + cid);
            this.userid = NetworkUtil.encode(uid);
            this.imei = NetworkUtil.encode(imei);
            this.cid = NetworkUtil.encode(cid);
            this.content = NetworkUtil.encode(content);
            // Four pairs in field order. The trailing comma adds no fifth element.
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                new String[]{
                    "userid=" + this.userid,
                    "imei=" + this.imei,
                    "cid=" + this.cid,
                    "content=" + this.content,
            }));
            sign = postSign;
        }
    }

    /**
     * Catches IllegalAccessException, which is printed only, like the other upload and login
     * wrappers that call such WebService methods.
     */
    public static void uploadPagePathData(final UploadPagePathDataReq req, final UploadPagePathDataCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WebService.uploadPagePathData(req, cb);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public abstract static class UploadUserActionDataCb extends WebService.BaseCallback {
        public abstract void onUploadUserActionData(int resultCode, UploadUserActionDataRsp data);
    }

    public static class UploadUserActionDataRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public boolean Data;
    }

    public static class UploadUserActionDataReq extends WebService.BaseRequest {

        public String userid;
        public String imei;
        public String cid;
        public String content;
        /**
         * Same fields, logging, encoding and sign as UploadPagePathDataReq. Only the WebService
         * method called by uploadUserActionData differs.
         */
        public UploadUserActionDataReq(String uid,String imei, String cid, String content) {

            Logger.debug(logger, "userid:" + uid + " ,imei:" + imei + " ,cid:" + cid);
            this.userid = NetworkUtil.encode(uid);
            this.imei = NetworkUtil.encode(imei);
            this.cid = NetworkUtil.encode(cid);
            this.content = NetworkUtil.encode(content);
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                new String[]{
                    "userid=" + this.userid,
                    "imei=" + this.imei,
                    "cid=" + this.cid,
                    "content=" + this.content,
            }));
            sign = postSign;
        }
    }

    /**
     * Forwards to WebService.uploadUserActionData. Any IllegalAccessException is printed and does
     * not reach cb.
     */
    public static void uploadUserActionData(final UploadUserActionDataReq req, final UploadUserActionDataCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WebService.uploadUserActionData(req, cb);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public abstract static class GetWXLoginCb extends WebService.BaseCallback {
        public abstract void onWXLogin(int resultCode, GetWXLoginRsp data);
    }

    /**
     * Response for the WX login call. Both Data and Attachments are raw strings.
     */
    public static class GetWXLoginRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public String Data;
    }

    public static class GetWXLoginReq extends WebService.BaseRequest {

        public String code;

        /**
         * The single code field makes up the whole sign. The raw code is also written to the debug
         * log before encoding.
         */
        public GetWXLoginReq(String code) {

            Logger.debug(logger, "code:" + code);
            this.code = NetworkUtil.encode(code);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                new String[]{
                    "code=" + this.code
            }));
            sign = postSign;
        }
    }

    /**
     * Calls WebService.getWXLoginPost. An IllegalAccessException is printed and stops there.
     */
    public static void getWXLogin(final GetWXLoginReq req, final GetWXLoginCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WebService.getWXLoginPost(req, cb);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public abstract static class GetQQLoginCb extends WebService.BaseCallback {
        public abstract void onQQLogin(int resultCode, GetQQLoginRsp data);
    }

    public static class GetQQLoginRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public String Data;
    }

    public static class GetQQLoginReq extends WebService.BaseRequest {

        public String accessToken;

        /**
         * The debug log records only that a token arrived, not its value. The token is then
         * encoded and signed under the name accessToken.
         */
        public GetQQLoginReq(String curToken) {

            Logger.debug(logger, "accessToken received");
            this.accessToken = NetworkUtil.encode(curToken);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "accessToken=" + this.accessToken
                    }));
            sign = postSign;
        }
    }

    /**
     * Calls WebService.getQQLoginPost with the same print-only handling of IllegalAccessException.
     */
    public static void getQQLogin(final GetQQLoginReq req, final GetQQLoginCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WebService.getQQLoginPost(req, cb);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public abstract static class GetWhiteListCb extends WebService.BaseCallback {
        public abstract void onGetWhiteList(int resultCode, GetWhiteListRsp data);
    }

    public static class GetWhiteListRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public String Data;
    }

    public static class GetWhiteListReq extends WebService.BaseRequest {

        public String userid;

        /**
         * One user id, logged raw at debug level, then encoded and signed as the only pair.
         */
        public GetWhiteListReq(String uid) {

            Logger.debug(logger, "userid:" + uid);
            this.userid = NetworkUtil.encode(uid);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "userid=" + this.userid
                    }));
            sign = postSign;
        }
    }

    /**
     * Forwards to WebService.getWhiteList. IllegalAccessException is printed, not reported.
     */
    public static void getWhiteList(final GetWhiteListReq req, final GetWhiteListCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WebService.getWhiteList(req, cb);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public abstract static class GetUserInfoByIdCb extends WebService.BaseCallback {
        public abstract void onGetUserInfoById(int resultCode, GetUserInfoByIdRsp data);
    }

    /**
     * Data is a single User object rather than a string or a list.
     */
    public static class GetUserInfoByIdRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public Entity.User Data;
    }

    public static class GetUserInfoByIdReq extends WebService.BaseRequest {
        public String userid;

        public GetUserInfoByIdReq(String uid) {

            Logger.debug(logger, "userid:" + uid);
            this.userid = NetworkUtil.encode(uid);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "userid=" + this.userid
                    }));
            sign = postSign;
        }
    }

    /**
     * Unlike getWhiteList just above, no exception is caught around this WebService call.
     */
    public static void getUserInfoById(final GetUserInfoByIdReq req, final GetUserInfoByIdCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getUserInfoById(req, cb);
            }
        });
    }

    public abstract static class GetShelfRecommendCb extends WebService.BaseCallback {
        public abstract void onGetShelfRecommend(int resultCode, GetShelfRecommendRsp data);
    }

    /**
     * Data is a list of ShelfRecommend entries.
     */
    public static class GetShelfRecommendRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public ArrayList<Entity.ShelfRecommend> Data;
    }

    public static class GetShelfRecommendReq extends WebService.BaseRequest {
        public String userid;

        public GetShelfRecommendReq(String uid) {

            Logger.debug(logger, "userid:" + uid);
            this.userid = NetworkUtil.encode(uid);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "userid=" + this.userid
                    }));
            sign = postSign;
        }
    }

    public static void getShelfRecommend(final GetShelfRecommendReq req, final GetShelfRecommendCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getShelfRecommend(req, cb);
            }
        });
    }

    public abstract static class GetReadProgressCb extends WebService.BaseCallback {
        public abstract void onGetReadProgress(int resultCode, GetReadProgressRsp data);
    }

    public static class GetReadProgressRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public Entity.ReadProgress Data;
    }

    public static class GetReadProgressReq extends WebService.BaseRequest {
        public String userid;
        public String bookid;

        /**
         * Both ids are logged raw at debug level, then encoded and signed as userid then bookid.
         */
        public GetReadProgressReq(String uid, String book) {

            Logger.debug(logger, "userid:" + uid + ";bookid:" + book);
            this.userid = NetworkUtil.encode(uid);
            this.bookid = NetworkUtil.encode(book);
            
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                new String[]{
                    "userid=" + this.userid,
                    "bookid=" + this.bookid
            }));
			sign = postSign;
		}
	}

    public static void getReadProgress(final GetReadProgressReq req, final GetReadProgressCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getReadProgress(req, cb);
            }
        });
    }

    public abstract static class CommitReadProgressCb extends WebService.BaseCallback {
        public abstract void onCommitReadProgress(int resultCode, CommitReadProgressRsp data);
    }

    /**
     * Data is a boolean acknowledging the commit.
     */
    public static class CommitReadProgressRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public boolean Data;
    }

    public static class CommitReadProgressReq extends WebService.BaseRequest {
        public String userid;
        public String bookid;
        public String chapterid;
        public String readindex;
        public String chapterwords;

        /**
         * All five values arrive already as strings, positions and lengths included, so the caller
         * formats readindex and chapterwords. Each is logged raw and then encoded.
         */
        public CommitReadProgressReq(String uid, String book, String chapter, String posBegin, String chapterLen) {

            Logger.debug(logger, "userid:" + uid + ";bookid:" + book + ";chapterid:" + chapter + ";readindex:" + posBegin + ";chapterwords:" + chapterLen);
            this.userid = NetworkUtil.encode(uid);
            this.bookid = NetworkUtil.encode(book);
            this.chapterid = NetworkUtil.encode(chapter);
            this.readindex = NetworkUtil.encode(posBegin);
            this.chapterwords = NetworkUtil.encode(chapterLen);
            // The five pairs follow the field order: userid, bookid, chapterid, readindex,
            // chapterwords. Every value therefore affects the sign.
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "userid=" + this.userid,
                            "bookid=" + this.bookid,
                            "chapterid=" + this.chapterid,
                            "readindex=" + this.readindex,
                            "chapterwords=" + this.chapterwords
                    }));
            sign = postSign;
        }
    }

    public static void commitReadProgress(final CommitReadProgressReq req, final CommitReadProgressCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.commitReadProgress(req, cb);
            }
        });
    }

    public abstract static class UploadReadTimeCb extends WebService.BaseCallback {
        public abstract void onUploadReadTime(int resultCode, UploadReadTimeRsp data);
    }

    public static class UploadReadTimeRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public String Data;
    }

    public static class UploadReadTimeReq extends WebService.BaseRequest {
        public String userid;
        public String readTimeArray;

        /**
         * time is one string holding the whole read-time array. It is encoded as a single value
         * under the name readTimeArray.
         */
        public UploadReadTimeReq(String uid, String time) {
            this.userid = NetworkUtil.encode(uid);
            this.readTimeArray = NetworkUtil.encode(time);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "userid=" + this.userid,
                            "readTimeArray=" + this.readTimeArray
                    }));
            sign = postSign;
        }
    }

    public static void uploadReadTime(final UploadReadTimeReq req, final UploadReadTimeCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.uploadReadTime(req, cb);
            }
        });
    }

    public abstract static class AuthorRedPacketCb extends WebService.BaseCallback {
        public abstract void onAuthorRedPacket(int resultCode, AuthorRedPacketRsp data);
    }

    public static class AuthorRedPacketRsp extends WebService.BaseConcreteResponse {
        /**
         * Data is a single AuthorRedPacket entity. The field order here lists Data before
         * Attachments, which does not affect anything shown.
         */
        public Entity.AuthorRedPacket Data;
        public String Attachments;
    }

    public static class AuthorRedPacketReq extends WebService.BaseRequest {
        public String userid;
        public String bookid;

        /**
         * User and book ids are logged raw, then encoded and signed in that order.
         */
        public AuthorRedPacketReq(String uid, String bid) {

            Logger.debug(logger, "userid:" + uid + ";bookid:" + bid);
            this.userid = NetworkUtil.encode(uid);
            this.bookid = NetworkUtil.encode(bid);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "userid=" + this.userid,
                            "bookid=" + this.bookid
                    }));
            sign = postSign;
        }
    }

    /**
     * The wrapper is named getAuthorRedPacket but forwards to WebService.authorRedPacket.
     */
    public static void getAuthorRedPacket(final AuthorRedPacketReq req, final AuthorRedPacketCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.authorRedPacket(req, cb);
            }
        });
    }

    public abstract static class ShareSuccessCb extends WebService.BaseCallback {
        public abstract void onShareSuccess(int resultCode, ShareSuccessRsp data);
    }

    public static class ShareSuccessRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public boolean Data;
    }

    public static class ShareSuccessReq extends WebService.BaseRequest {
        public String userid;
        public String url;
        public String platform;

        /**
         * The third parameter fills the platform field and pair. url is encoded as a single value
         * like the others, and all three are logged raw first.
         */
        public ShareSuccessReq(String uid, String url, String paltform) {

            Logger.debug(logger, "userid:" + uid + ";url:" + url+ "; platform:"+ paltform);
            this.userid = NetworkUtil.encode(uid);
            this.url = NetworkUtil.encode(url);
            this.platform = NetworkUtil.encode(paltform);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "userid=" + this.userid,
                            "url=" + this.url,
                            "platform=" + this.platform
                    }));
            sign = postSign;
        }
    }

    /**
     * Forwards to WebService.setShareSuccess on a pool thread. The boolean Data in ShareSuccessRsp
     * carries the outcome.
     */
    public static void setShareSuccess(final ShareSuccessReq req, final ShareSuccessCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.setShareSuccess(req, cb);
            }
        });
    }

    public abstract static class GetHeaderDataCb extends WebService.BaseCallback {
        public abstract void onGetHeaderData(int resultCode, GetHeaderDataRsp data);
    }

    public static class GetHeaderDataRsp extends WebService.BaseConcreteResponse {
        /**
         * Data stays a Gson JsonArray, an unparsed JSON tree that callers walk themselves rather
         * than receiving typed entities.
         */
        public JsonArray Data;
        public String Attachments;
     }


    public static class GetHeaderDataReq extends WebService.BaseRequest {
        public String userid;

        /**
         * A single user id makes up the whole sign. It is logged raw at debug level first.
         */
        public GetHeaderDataReq(String uid) {
            Logger.debug(logger, "userid:" + uid);

            this.userid = NetworkUtil.encode(uid);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "userid=" + this.userid
                    }));
            sign = postSign;
        }
    }

    public static void getHeaderData(final GetHeaderDataReq req, final GetHeaderDataCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getHeaderData(req, cb);
            }
        });
    }

    public abstract static class BookcityDataCb extends WebService.BaseCallback {
        public abstract void onBookcityData(int resultCode, BookcityDataRsp data);
    }

    public static class BookcityDataRsp extends WebService.BaseConcreteResponse {
        /**
         * As with GetHeaderDataRsp, Data is a raw Gson JsonArray.
         */
        public JsonArray Data;
        public String Attachments;
    }

    public static class BookcityDataReq extends WebService.BaseRequest {
        public String userid;
        public String loadCount;
        public String index;

        /**
         * loadCount and index are taken as strings, not ints, so the caller formats them before
         * the values are encoded and signed.
         */
        public BookcityDataReq(String userid, String loadCount, String index) {
            Logger.debug(logger, "userid:" + userid+";loadCount:"+loadCount+";index:"+index);

            this.userid = NetworkUtil.encode(userid);
            this.loadCount = NetworkUtil.encode(loadCount);
            this.index = NetworkUtil.encode(index);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "userid=" + this.userid,
                            "loadCount=" + this.loadCount,
                            "index=" + this.index
                    }));
            sign = postSign;
        }
    }

    public static void getBookcityData(final BookcityDataReq req, final BookcityDataCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getBookcityData(req, cb);
            }
        });
    }

    public abstract static class BookcityRecommendCb extends WebService.BaseCallback {
        /**
         * The callback gets a String, not a BookcityRecommendRsp, even though that response class
         * exists with a bare Object as its Data.
         */
        public abstract void onBookcityRecommend(int resultCode, String data);
    }

    public static class BookcityRecommendRsp extends WebService.BaseConcreteResponse {
        public Object Data;
        public String Attachments;
    }

    public static class BookcityRecommendReq extends WebService.BaseRequest {
        public String userid;
        public String index;

        public BookcityRecommendReq(String userid, String index) {
            // Logs at info level instead of debug, as do most of the requests that follow.
            Logger.info(logger, "userid:" + userid+";index:"+index);

            this.userid = NetworkUtil.encode(userid);
            this.index = NetworkUtil.encode(index);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "userid=" + this.userid,
                            "index=" + this.index
                    }));
            sign = postSign;
        }
    }

    public static void getBookcityRecommend(final BookcityRecommendReq req, final BookcityRecommendCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getBookcityRecommend(req, cb);
            }
        });
    }

    public abstract static class NewUserCb extends WebService.BaseCallback {
        public abstract void onNewUser(int resultCode, NewUserRsp data);
    }

    public static class NewUserRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        /**
         * Data is a single NewUser entity.
         */
        public Entity.NewUser Data;
    }

    public static class NewUserReq extends WebService.BaseRequest {
        public String userid;

        public NewUserReq(String userid) {
            Logger.info(logger, "userid:" + userid);

            this.userid = NetworkUtil.encode(userid);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "userid=" + this.userid
                    }));
            sign = postSign;
        }
    }

    public static void getNewUserMessage(final NewUserReq req, final NewUserCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getNewUserMessage(req, cb);
            }
        });
    }

    public abstract static class ShareBookCb extends WebService.BaseCallback {
        public abstract void onShareBook(int resultCode, ShareBookRsp data);
    }

    public static class ShareBookRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        /**
         * Data is a single Book, unlike the list-valued book responses above.
         */
        public Entity.Book Data;
    }

    public static class ShareBookReq extends WebService.BaseRequest {
        public String userid;

        /**
         * Only the user id is sent and signed. It is logged raw at info level.
         */
        public ShareBookReq(String userid) {
            Logger.info(logger, "userid:" + userid);

            this.userid = NetworkUtil.encode(userid);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "userid=" + this.userid
                    }));
            sign = postSign;
        }
    }

    public static void getShareBook(final ShareBookReq req, final ShareBookCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getShareBook(req, cb);
            }
        });
    }

    public abstract static class PublishCommentCb extends WebService.BaseCallback {
        public abstract void onPublishComment(int resultCode, PublishCommentRsp data);
    }

    public static class PublishCommentRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public boolean Data;
    }

    /** A book comment the user publishes (XXSYPublishCommentActivity). */
    public static class PublishCommentReq extends WebService.BaseRequest {
        public String userid;
        public String bookid;
        public String content;

        /**
         * The log line leaves out content. All three values are still encoded and signed in field
         * order.
         */
        public PublishCommentReq(String userid, String bookid, String content) {
            Logger.info(logger, "userid:" + userid + ";bookid:" + bookid);

            this.userid = NetworkUtil.encode(userid);
            this.bookid = NetworkUtil.encode(bookid);
            this.content = NetworkUtil.encode(content);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "userid=" + this.userid,
                            "bookid=" + this.bookid,
                            "content=" + this.content
                    }));
            sign = postSign;
        }
    }

    public static void publishComment(final PublishCommentReq req, final PublishCommentCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.publishComment(req, cb);
            }
        });
    }

    public abstract static class GetLoginCodeCb extends WebService.BaseCallback {
        public abstract void onGetLoginCode(int resultCode, GetLoginCodeRsp data);
    }

    /**
     * Both fields are raw strings. Data carries whatever the code-sending endpoint returns.
     */
    public static class GetLoginCodeRsp extends WebService.BaseConcreteResponse {
        public String Attachments;
        public String Data;
    }

    public static class GetLoginCodeReq extends WebService.BaseRequest {
        public String mobile;
        public String showflag;
        public String imagecode;

        /**
         * showflag is an int turned into text with showflag + "", so 1 becomes "1" before
         * encoding.
         */
        public GetLoginCodeReq(String mobile, int showflag, String imagecode) {
            Logger.info(logger, "mobile:" + mobile+";showflag:"+showflag+";imageCode:"+imagecode);

            this.mobile = NetworkUtil.encode(mobile);
            this.showflag = NetworkUtil.encode(showflag + "");
            this.imagecode = NetworkUtil.encode(imagecode);

            // The sign covers mobile, showflag and imagecode in field order.
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "mobile=" + this.mobile,
                            "showflag=" + this.showflag,
                            "imagecode=" + this.imagecode
                    }));
            sign = postSign;
        }
    }

    public static void getLoginCode(final GetLoginCodeReq req, final GetLoginCodeCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getLoginCode(req, cb);
            }
        });
    }

    public abstract static class LoginByCodeCb extends WebService.BaseCallback {
        public abstract void onLoginByCode(int resultCode, LoginByCodeRsp data);
    }

    public static class LoginByCodeRsp extends WebService.BaseConcreteResponse {
        /**
         * A successful code login returns a full User object in Data.
         */
        public Entity.User Data;
        public String Attachments;
        
    }

    public static class LoginByCodeReq extends WebService.BaseRequest {
        public String code;
        public String mobile;
        public String userpass;
        
        /**
         * The parameters run mobile, code, userpass, but the fields and sign pairs run code,
         * mobile, userpass.
         */
        public LoginByCodeReq(String mobile, String code, String userpass) {
            // userpass is encoded and signed but kept out of this log line.
            Logger.info(logger, "code:" + code+";mobile:"+mobile);

            this.code = NetworkUtil.encode(code);
            this.mobile = NetworkUtil.encode(mobile);
            this.userpass = NetworkUtil.encode(userpass);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "code=" + this.code,
                            "mobile=" + this.mobile,
                            "userpass=" + this.userpass
                    }));
            sign = postSign;
        }
    }

    public static void loginByCode(final LoginByCodeReq req, final LoginByCodeCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.loginByCode(req, cb);
            }
        });
    }

     public abstract static class LoginByPwCb extends WebService.BaseCallback {
         public abstract void onLoginByPw(int resultCode, LoginByPwRsp data);
     }

     public static class LoginByPwRsp extends WebService.BaseConcreteResponse {
         public Entity.User Data;
         public String Attachments;

     }

     public static class LoginByPwReq extends WebService.BaseRequest {
         public String username;
         public String userpassword;
         public String showflag;
         public String imagecode;

         /**
          * showflag is an int converted with + "", as in GetLoginCodeReq.
          */
         public LoginByPwReq(String username, String userpassword, int showflag, String imagecode) {
             // Logs username, showflag and imagecode, but not userpassword.
             Logger.info(logger, "username:" + username+";showflag:"+showflag+";imagecode:"+imagecode);

             this.username = NetworkUtil.encode(username);
             this.userpassword = NetworkUtil.encode(userpassword);
             this.showflag = NetworkUtil.encode(showflag+"");
             this.imagecode = NetworkUtil.encode(imagecode);

             // Unlike most requests here, the pairs are listed in alphabetical name order:
             // imagecode, showflag, username, userpassword.
             String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                     new String[]{
                             "imagecode=" + this.imagecode,
                             "showflag=" + this.showflag,
                             "username=" + this.username,
                             "userpassword=" + this.userpassword
                     }));
             sign = postSign;
         }
     }

     public static void loginByPw(final LoginByPwReq req, final LoginByPwCb cb) {
         mThreadPool.execute(new Runnable() {
             @Override
             public void run() {
                 WebService.loginByPw(req, cb);
             }
         });
     }

     public abstract static class GetUserByMobileCb extends WebService.BaseCallback {
         public abstract void onGetUserByMobile(int resultCode, GetUserByMobileRsp data);
     }

     public static class GetUserByMobileRsp extends WebService.BaseConcreteResponse {
         /**
          * Data is a FindPasswordUser, the lookup result used before the password-reset calls
          * below.
          */
         public Entity.FindPasswordUser Data;
         public String Attachments;

     }

     public static class GetUserByMobileReq extends WebService.BaseRequest {
         public String mobile;

         /**
          * A single mobile number is logged raw, then encoded and signed.
          */
         public GetUserByMobileReq(String mobile) {
             Logger.info(logger, "mobile:" + mobile);

             this.mobile = NetworkUtil.encode(mobile);

             String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                     new String[]{
                             "mobile=" + this.mobile
                     }));
             sign = postSign;
         }
     }

     public static void getUserByMobile(final GetUserByMobileReq req, final GetUserByMobileCb cb) {
         mThreadPool.execute(new Runnable() {
             @Override
             public void run() {
                 WebService.getUserByMobile(req, cb);
             }
         });
     }

    public abstract static class GetFindPwSmsCodeCb extends WebService.BaseCallback {
        public abstract void onGetFindPwSmsCode(int resultCode, GetFindPwSmsCodeRsp data);
    }

    public static class GetFindPwSmsCodeRsp extends WebService.BaseConcreteResponse {
        public String Data;
        public String Attachments;

    }

    public static class GetFindPwSmsCodeReq extends WebService.BaseRequest {
        public String userid;
        public String mobile;
        public String imagecode;

        /**
         * All three values are logged raw at info level, then encoded.
         */
        public GetFindPwSmsCodeReq(String userid, String mobile, String imagecode) {
            Logger.info(logger, "userid:" + userid+";mobile:"+mobile+";imagecode:"+imagecode);

            this.userid = NetworkUtil.encode(userid);
            this.mobile = NetworkUtil.encode(mobile);
            this.imagecode = NetworkUtil.encode(imagecode);

            // The sign pairs run imagecode, mobile, userid, the reverse of the field order.
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "imagecode=" + this.imagecode,
                            "mobile=" + this.mobile,
                            "userid=" + this.userid
                    }));
            sign = postSign;
        }
    }

    public static void getFindPwSmsCode(final GetFindPwSmsCodeReq req, final GetFindPwSmsCodeCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getFindPwSmsCode(req, cb);
            }
        });
    }

    public abstract static class VerifyFindPwSmsCodeCb extends WebService.BaseCallback {
        public abstract void onVerifyFindPwSmsCode(int resultCode, VerifyFindPwSmsCodeRsp data);
    }

    public static class VerifyFindPwSmsCodeRsp extends WebService.BaseConcreteResponse {
        public String Data;
        public String Attachments;

    }

    public static class VerifyFindPwSmsCodeReq extends WebService.BaseRequest {
        public String userid;
        public String mobile;
        public String smscode;

        /**
         * The SMS code appears in the info log before being encoded.
         */
        public VerifyFindPwSmsCodeReq(String userid, String mobile, String smscode) {
            Logger.info(logger, "userid:" + userid+";mobile:"+mobile+";smscode:"+smscode);

            this.userid = NetworkUtil.encode(userid);
            this.mobile = NetworkUtil.encode(mobile);
            this.smscode = NetworkUtil.encode(smscode);

            // The sign order is smscode, mobile, userid.
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "smscode=" + this.smscode,
                            "mobile=" + this.mobile,
                            "userid=" + this.userid
                    }));
            sign = postSign;
        }
    }

    public static void verifyFindPwSmsCode(final VerifyFindPwSmsCodeReq req, final VerifyFindPwSmsCodeCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.verifyFindPwSmsCode(req, cb);
            }
        });
    }

    public abstract static class FindPasswordCb extends WebService.BaseCallback {
        public abstract void onFindPassword(int resultCode, FindPasswordRsp data);
    }

    public static class FindPasswordRsp extends WebService.BaseConcreteResponse {
        public String Data;
        public String Attachments;

    }

    public static class FindPasswordReq extends WebService.BaseRequest {
        public String userid;
        public String username;
        public String smscode;
        public String userpass;

        /**
         * The parameter order is userid, username, userpass, smscode. The log line omits userpass.
         */
        public FindPasswordReq(String userid, String username, String userpass,String smscode) {
            Logger.info(logger, "userid:" + userid+";username:"+username+";smscode:"+smscode);

            this.userid = NetworkUtil.encode(userid);
            this.username = NetworkUtil.encode(username);
            this.smscode = NetworkUtil.encode(smscode);
            this.userpass = NetworkUtil.encode(userpass);

            // The sign pairs run smscode, userpass, userid, username. The trailing comma in the
            // array adds no element.
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "smscode=" + this.smscode,
                            "userpass=" + this.userpass,
                            "userid=" + this.userid,
                            "username=" + this.username,
                    }));
            sign = postSign;
        }
    }

    public static void findPassword(final FindPasswordReq req, final FindPasswordCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.findPassword(req, cb);
            }
        });
    }

    public abstract static class WXAuthorizeCb extends WebService.BaseCallback {
        public abstract void onWXAuthorize(int resultCode, WXAuthorizeRsp data);
    }

    public static class WXAuthorizeRsp extends WebService.BaseConcreteResponse {
        public String Data;
        public String Attachments;

    }

    public static class WXAuthorizeReq extends WebService.BaseRequest {
        public String code;

        /**
         * A single code value is logged raw at debug level, then encoded and signed.
         */
        public WXAuthorizeReq(String code) {
            Logger.debug(logger, "code:" + code);

            this.code = NetworkUtil.encode(code);

            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(
                    new String[]{
                            "code=" + this.code
                    }));
            sign = postSign;
        }
    }

    /**
     * Calls WebService.wxAuthorize. An IllegalAccessException is printed and not reported to cb.
     */
    public static void wxAuthorize(final WXAuthorizeReq req, final WXAuthorizeCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WebService.wxAuthorize(req, cb);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Cursor for batchDownload. It holds raw, unencoded ids and no sign, and batchDownload
     * advances index in place, so one instance serves a single batch run.
     */
    public static class GetAllChapteDetailReq{
        public String userId;
        public String bookId;
        public String[] chapterIds;
        /**
         * Position of the next chapter to fetch. Starting above 0 skips the earlier entries in
         * chapterIds.
         */
        public int index;

        public GetAllChapteDetailReq(String userId, String bookId, String[] chapterIds,int index) {
            this.userId = userId;
            this.bookId = bookId;
            this.chapterIds = chapterIds;
            this.index = index;
        }
    }

    /**
     * Reports the final outcome of a batch: a success flag plus either a fixed message or the
     * server's message.
     */
    public abstract static class GetAllChapteDetailCb {
        public abstract void onGetALLChapteDetail(boolean success, String data);
    }

    // Downloads the chapters one after another, starting at req.index, recursing from each callback.
    public static void batchDownload(final GetAllChapteDetailReq req, final GetAllChapteDetailCb allChaptersCb, final GetChapteDetailCb aChapterCb) {
        // A null or empty list is reported as failure at once, with no request sent.
        if (req.chapterIds == null || req.chapterIds.length == 0) {
            allChaptersCb.onGetALLChapteDetail(false, "没有需要下载的章节");
            return;
        }

        // Normal end of the chain: once index passes the last id, success is reported. For
        // example, three ids starting at 0 fetch ids 0, 1 and 2, and the fourth call lands here
        // with index 3.
        if (req.index >= req.chapterIds.length) {
            allChaptersCb.onGetALLChapteDetail(true, "下载成功");
            return;
        }

        // Each step fetches one chapter with updatetime null and ahead "0". The next step starts
        // only from inside this callback, so one chapter request is in flight at a time.
        String curtChapterId = req.chapterIds[req.index];
        WebWrapper.getChapteDetail(new GetChapteDetailReq(req.userId,curtChapterId, null,"0"), new GetChapteDetailCb() {
            @Override
            public void onGetChapteDetail(int resultCode, GetChapteDetailRsp data) {
                // A step fails if the transport code is nonzero, no response came, or the
                // response's own Code is nonzero. For example, resultCode 0 with data.Code 2 still
                // counts as a failure.
                if (resultCode != 0 || data == null || data.Code != 0) {
                    String message = "未知错误";
                    // Codes 9998 and 9997 get their own fixed messages, and 9996 keeps the default
                    // one. Any other case uses the server's Message when a response with a nonzero
                    // Code exists; with resultCode 0 and data.Code 2, the default branch picks
                    // data.Message.
                    switch (resultCode) {
                        case 9998:
                            message = "网络错误，请稍后重试";
                            break;
                        case 9997:
                            message = "网络缓慢，连接超时";
                            break;
                        case 9996:
                            break;
                        default:
                            if (data != null && data.Code != 0)
                                message = data.Message.toString();
                            break;

                    }
                    // The chain stops here. The remaining chapters are not tried, and aChapterCb
                    // is not called for the failing one.
                    allChaptersCb.onGetALLChapteDetail(false, message);

                } else {
                    // aChapterCb receives the 1-based position in place of a result code: the
                    // first chapter arrives with 1 and the third with 3.
                    aChapterCb.onGetChapteDetail(req.index+1, data);

                    // index must grow before the recursion, or the same chapter would be fetched
                    // again without end.
                    req.index++;
                    // The recursive call goes through getChapteDetail again, so each chapter is a
                    // new task on the shared pool rather than a loop on this thread.
                    batchDownload(req, allChaptersCb, aChapterCb);
                }
            }
        });

    }


    /**
     * Cursor for batchSetBookcase. Like GetAllChapteDetailReq, it holds raw ids with no sign and
     * is advanced in place.
     */
    public static class BatchSetBookcaseReq{
        public String userid;
        public String[] bookids;
        public int index;

        public BatchSetBookcaseReq(String userid, String[] bookids,int index) {
            this.userid = userid;
            this.bookids = bookids;
            this.index = index;
        }
    }

    /**
     * Receives the overall outcome. The message is a fixed text for an empty list, and otherwise
     * an index written as text.
     */
    public abstract static class BatchSetBookcaseCb {
        public abstract void onBatchSetBookcase(boolean success, String data);
    }

    // Adds the books to the bookcase one after another, starting at req.index, recursing from each callback.
    public static void batchSetBookcase(final BatchSetBookcaseReq req,final BatchSetBookcaseCb batchCb, final SetBookcaseCb cb) {
        // A null or empty list fails immediately with a fixed message, and no request is sent.
        if (req.bookids == null || req.bookids.length == 0) {
            batchCb.onBatchSetBookcase(false,"没有需要收藏的书籍");
            return;
        }

        // On completion the message is the final index as text, which equals the number of books
        // when starting from 0. For example, four books from index 0 report "4".
        if (req.index >= req.bookids.length) {
            batchCb.onBatchSetBookcase(true, ""+req.index);
            return;
        }

        // Each book is added through setBookcase with chapterid "0" and site 6. The next book is
        // requested only from this callback.
        String curtBookId = req.bookids[req.index];
        WebWrapper.setBookcase(new SetBookcaseReq("0",req.userid, curtBookId, 6), new SetBookcaseCb() {
            @Override
            public void onSetBookcase(int resultCode, SetBookcaseRsp data) {
                // Only a nonzero resultCode stops the chain. data.Code is not checked on the
                // success path, so a response with resultCode 0 always counts as a success.
                if (resultCode != 0) {
                    if (resultCode != 9998 && resultCode != 9997 && resultCode != 9996 && data != null && data.Code != 0)
                        data.Message.toString();

                    // The failing book's index becomes the message. For example, a failure on the
                    // third book from index 0 reports "2".
                    batchCb.onBatchSetBookcase(false, String.valueOf(req.index));

                } else {
                	// cb sees each successful step with its real resultCode and response, unlike
                	// batchDownload's per-chapter callback.
                	cb.onSetBookcase(resultCode,data);
                    req.index++;
                    batchSetBookcase(req, batchCb,cb);
                }
            }
        });

    }

	public abstract static class GetAllTestCb {
		public abstract void onGetALLTest(boolean success, String message);
	}
	
	/**
	 * total is fixed at 1000 whatever starting index is passed.
	 */
	public static class GetAllTestReq {
	    public int index;
	    public int total;
	    public GetAllTestReq(int index) {
	        this.index = index;
	        this.total = 1000;
	    }
	}

	public static void batchTest(final GetAllTestReq req, final GetAllTestCb batchCb, final GetTestSignCb cb) {
	    // Ends the run once index reaches total. batchCb is called only from here, always with
	    // true.
	    if (req.index >= req.total) {
	        batchCb.onGetALLTest(true,"成功");
	        return;
	    }
	    
	    // index grows by 10 before the string is made, so each step sends a string 10 characters
	    // longer than the one before. Starting from 0, the lengths are 10, 20, up to 1000, which
	    // makes 100 requests in all.
	    req.index += 10;
	    String s = getRandomString(req.index);
	    // m is only written to the logs. GetTestSignReq encodes s again on its own.
	    String m = NetworkUtil.encode(s);
	    GetTestSignReq testReq = new GetTestSignReq(s);
	    WebWrapper.getTestSign(testReq, new GetTestSignCb() {
            @Override
            public void onGetTestSign(int resultCode, GetTestSignRsp data) {
                // The check passes only when the call succeeded and the server's Data equals the
                // raw, unencoded s, meaning the string came back unchanged.
                if (resultCode == 0 && data!=null && data.Code == 0) {
                    if (data.Data.equals(s)) {
        	            Logger.info(logger, "batch: OK");
        	            NetworkUtil.log("batch: OK. s:"+s+";m:"+m
        	                +";k:"+"KEY_PLACEHOLDER"+ "data:"+data.Data);
                    } else {
                        Logger.error(logger, "s:"+s+";m:"+m
                            +";k:"+"KEY_PLACEHOLDER"
                            +";rsp.data:"+data.Data);
                        
                        NetworkUtil.log("s:"+s+";m:"+m
                                +";k:"+"KEY_PLACEHOLDER"+ "data:"+data.Data);
                    }
        	        
                } else {
                    Logger.error(logger, "s:"+s+";m:"+m
                            +";k:"+"KEY_PLACEHOLDER");
                    NetworkUtil.log("s:"+s+";m:"+m
                            +";k:"+"KEY_PLACEHOLDER");
                }
                
                // The chain continues after a mismatch or an error too, logging the strings
                // involved and moving to the next length.
                batchTest(req, batchCb, cb);
            }
        });
    }
	
	
    /**
     * Does not extend BaseRequest and declares its own sign field. s is encoded once for the field
     * and again inline for the sign, the same call on the same input.
     */
    public static class GetTestSignReq {
        public String s;
        public String sign;
        public GetTestSignReq(String s) {
            Logger.debug(logger, "s:" + s);
            this.s = NetworkUtil.encode(s);
            
            String postSign =NetworkUtil.encode(NetworkUtil.joinParams(new String[]{
                    "s=" + NetworkUtil.encode(s)
            }));
            
            this.sign = postSign;
        }
    }

    public abstract static class GetTestSignCb extends WebService.BaseCallback {
        public abstract void onGetTestSign(int resultCode, GetTestSignRsp data);
    }
    
    public static class GetTestSignRsp extends WebService.BaseConcreteResponse {
        public String Data;
        public String Attachments;
    }
    

    // Picks length random characters and returns all of them.
    public static String getRandomString(int length){
        // nextInt(100) yields 0 to 99, so charAt stays in range only while base holds at least 100
        // characters. Characters may repeat, spaces included.
        String base = "!~@#你好$%好你妹^&*()HaAb8B!好你cRSTde#%EfGg9F   QhIJK5*3iN0OPjkLMlmnCD中国opq54UWV3Zrstu34vXYwx4yz0123456789";     
        // A new Random is created on each call with a runtime-chosen seed, so the output differs
        // from run to run.
        Random random = new Random();     
        StringBuffer sb = new StringBuffer();     
        for (int i = 0; i < length; i++) {     
           int number = random.nextInt(100);     
           sb.append(base.charAt(number));     
        }     
        String s = sb.toString();
        // All length characters are kept, so the result is exactly length characters long.
        // length must not be negative, or substring throws StringIndexOutOfBoundsException.
        s = s.substring(s.length()-length);
        return s;     
    }  
    
    /**
     * Forwards to WebService.getTestPost on a pool thread. batchTest calls this once per step.
     */
    public static void getTestSign(final GetTestSignReq req, final GetTestSignCb cb) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                WebService.getTestPost(req, cb);
            }
        });
    }
}
