/*
 * Wraps the app's server endpoints as static calls, each of which reports its outcome to a
 * callback before it returns. Most methods turn a request object into JSON with Gson and hand it,
 * with an endpoint path, to an anonymous NetworkRequest. That request's parseHttpContent override
 * turns the response text into a typed object kept in a per-call ResponseContainer, and the method
 * then passes the value of httpPost plus that object to the callback. Three methods drive
 * HttpURLConnection directly instead: two GET calls share composeGetRequest for headers and
 * timeouts, and one POST builds a name=value body from the request's public fields. Those three
 * report an int code that is 0, the HTTP status or a fixed fallback value. The only state shared
 * across calls is the static logger configuration.
 */
package com.nornenex.app.webservice;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.Logger;
import com.nornenex.account.UrlConstants;
import com.nornenex.wxapi.WXEntryActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class WebService {	
	/**
	 * Static log configuration passed to every Logger call in this class; it tags entries with the
	 * simple class name and reports level 0, whose effect is decided by Logger.
	 */
	private static final Logger.LogConfig logger = new Logger.LogConfig() {
		
		@Override
		public String tag() {
			return WebService.class.getSimpleName();
		}
		
		@Override
		public int logLevel() {
			return 0;
		}
	};
	
	/**
	 * Common base for request objects; Gson writes superclass fields too, so sign is part of the
	 * JSON body of any subclass, and Class.getFields would list it as well for a subclass sent
	 * through getTestPost.
	 */
	public static class BaseRequest {
		public String sign;
	}
	
	public static class BaseCallback {
		
	}
	
	/**
	 * Base of the parsed response types; Gson fills Code and Message from JSON keys spelled
	 * exactly that way. Each response type parsed by the NetworkRequest-based methods must be
	 * assignable to this class, because assigning Gson's generic result to
	 * ResponseContainer.response makes the compiler insert a cast to it, which would throw
	 * ClassCastException otherwise.
	 */
	public static class BaseConcreteResponse {
		public int Code;
		public String Message;
		
		@Override
		public String toString() {
			// Only appends a newline to Object's default class-name-and-hash text; Code and
			// Message do not appear in it.
			return super.toString() + "\n";
		}
	}
	
	/**
	 * Mutable holder created once per call. The anonymous NetworkRequest subclass cannot reassign
	 * the enclosing method's locals, so parseHttpContent writes the parsed object here and the
	 * method reads it back after httpPost. If nothing is parsed, response stays null and the later
	 * cast hands null to the callback.
	 */
	static class ResponseContainer {
		BaseConcreteResponse response;
	}
	
	public static void getRecommend(WebWrapper.GetRecommendReq param, WebWrapper.GetRecommendCb callback) {
		// Pattern shared by the NetworkRequest-based methods below: make a fresh container, build
		// the request from the endpoint path, the JSON of param, the container and param itself,
		// then call httpPost and pass its result with whatever parseHttpContent stored to the
		// callback. If an IllegalArgumentException escapes, its trace is printed and the callback
		// is not invoked.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
				"/AppMember/clientrecommendtion", 
				new Gson().toJson(param),
				containr,param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					// The anonymous TypeToken subclass carries the concrete target type to Gson at
					// runtime, and a new Gson instance is built for every response.
					cont.response = new Gson()
							.fromJson(content, new TypeToken<WebWrapper.GetRecommendRsp>(){}.getType());
				}
			};
			// Java evaluates arguments left to right, so httpPost() runs before containr.response
			// is read; that order is what lets the parsed object be present when the cast reads
			// it.
			callback.onGetRecommend(
					request.httpPost(),(WebWrapper.GetRecommendRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void getBookList(WebWrapper.GetBookListReq param, WebWrapper.GetBookListCb callback) {
		// Posts param to /AppMember/bookgetlist and delivers the GetBookListRsp stored by the
		// override, following the pattern set out in getRecommend.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
				"/AppMember/bookgetlist", 
				new Gson().toJson(param),containr,param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson()
					.fromJson(content, new TypeToken<WebWrapper.GetBookListRsp>(){}.getType());
				}
			};
			callback.onGetBookList(
				request.httpPost(),(WebWrapper.GetBookListRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteBookcase(WebWrapper.DeleteBookcaseReq param, WebWrapper.DeleteBookcaseCb callback) {	
		// Posts to /AppMember/bookcasedelete. The try also wraps the callback call, so an
		// IllegalArgumentException thrown by onDeleteBookcase itself is printed here instead of
		// reaching the caller.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
				"/AppMember/bookcasedelete",
				new Gson().toJson(param),
				containr,
				param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson()
						.fromJson(content, new TypeToken<WebWrapper.DeleteBookcaseRsp>(){}.getType());
				}
			};
			callback.onDeleteBookcase(request.httpPost(),(WebWrapper.DeleteBookcaseRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void getBookcaseList(WebWrapper.GetBookcaseListReq param,WebWrapper.GetBookcaseListCb callback) {
		// Posts to /AppMember/bookcaseget; the body is whatever Gson serializes from param, and
		// under Gson's default settings a null field is left out of the JSON entirely.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/AppMember/bookcaseget", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson()
					.fromJson(content, new TypeToken<WebWrapper.GetBookcaseListRsp>(){}.getType());
				}
			};
			callback.onGetBookcaseList(request.httpPost(),(WebWrapper.GetBookcaseListRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void setBookcase(WebWrapper.SetBookcaseReq param,WebWrapper.SetBookcaseCb callback) {
		// Posts to /AppMember/bookcaseset; param goes to the constructor twice, once as JSON text
		// and once as the object, and NetworkRequest decides how each is used.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/AppMember/bookcaseset",
					new Gson().toJson(param),
					containr,param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson()
							.fromJson(content, new TypeToken<WebWrapper.SetBookcaseRsp>(){}.getType());
				}
			};
			callback.onSetBookcase(request.httpPost(),(WebWrapper.SetBookcaseRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取指定章节的详细内容  
	 */
	public static void getChapterDetail(WebWrapper.GetChapteDetailReq param,WebWrapper.GetChapteDetailCb callback) {
		// Posts to /AppMember/chaptergetdetail and passes the GetChapteDetailRsp parsed by the
		// override, or null if the override did not run.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/AppMember/chaptergetdetail",
					new Gson().toJson(param),
					containr, param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson()
							.fromJson(content, new TypeToken<WebWrapper.GetChapteDetailRsp>(){}.getType());
				}
			};
			callback.onGetChapteDetail(
					request.httpPost(),(WebWrapper.GetChapteDetailRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取指定书籍的目录
	 */
	public static void getBookDirectory(WebWrapper.GetBookDirectoryReq param,WebWrapper.GetBookDirectoryCb callback) {
		// Posts to /AppMember/getdirectories and passes the parsed GetBookDirectoryRsp to the
		// callback.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/AppMember/getdirectories", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson()
							.fromJson(content, new TypeToken<WebWrapper.GetBookDirectoryRsp>(){}.getType());
				}
			};
			callback.onGetBookDirectory(request.httpPost(),(WebWrapper.GetBookDirectoryRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取历史记录下的各书籍详细
	 */
	public static void getHistoryUpdateTime(WebWrapper.GetHistoryUpdateTimeReq param,WebWrapper.GetHistoryUpdateTimeCb callback) throws IllegalAccessException{
		// Posts to /AppMember/GetMultipleBookUpdateTimes. The signature lists the checked
		// IllegalAccessException, so callers must catch or declare it; only
		// IllegalArgumentException is handled inside.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest("/AppMember/GetMultipleBookUpdateTimes", new Gson().toJson(param),containr,param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.GetHistoryUpdateTimeRsp>(){}.getType());
				}
			};
			callback.onGetHistoryUpdateTime(request.httpPost(),(WebWrapper.GetHistoryUpdateTimeRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void uploadPagePathData(WebWrapper.UploadPagePathDataReq param,WebWrapper.UploadPagePathDataCb callback) throws IllegalAccessException {
		// Posts to /AppMember/UploadPageVisit and delivers the parsed UploadPagePathDataRsp along
		// with httpPost's result.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest("/AppMember/UploadPageVisit", new Gson().toJson(param),containr,param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.UploadPagePathDataRsp>(){}.getType());
				}
			};
			callback.onUploadPagePathData(request.httpPost(),(WebWrapper.UploadPagePathDataRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 提交用户的各项动作记录
	 */
	public static void uploadUserActionData(WebWrapper.UploadUserActionDataReq param,WebWrapper.UploadUserActionDataCb callback) throws IllegalAccessException {
		// Posts to /AppMember/UploadUserAction and delivers the parsed UploadUserActionDataRsp
		// along with httpPost's result.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest("/AppMember/UploadUserAction", new Gson().toJson(param),containr,param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.UploadUserActionDataRsp>(){}.getType());
				}
			};
			callback.onUploadUserActionData(request.httpPost(),(WebWrapper.UploadUserActionDataRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
    public static void getServerTime(WebWrapper.GetServerTimeReq param,WebWrapper.GetServerTimeCb callback) throws IllegalAccessException {
    	// Posts to /AppMember/ServerTime; the body is still the JSON of param, so a request object
    	// with no fields is sent as {}.
    	ResponseContainer containr = new ResponseContainer();
    	try {
			NetworkRequest request = new NetworkRequest(
					"/AppMember/ServerTime", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson()
							.fromJson(content, new TypeToken<WebWrapper.GetServerTimeRsp>() {}.getType());
				}
			};
			callback.onGetServerTime(
					request.httpPost(),
					(WebWrapper.GetServerTimeRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
    }
    
	public static void getQQLoginPost(WebWrapper.GetQQLoginReq param,WebWrapper.GetQQLoginCb callback) throws IllegalAccessException{
		// Posts to /AppMember/QQLogin and passes the parsed GetQQLoginRsp to onQQLogin.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/AppMember/QQLogin",
					new Gson().toJson(param), 
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.GetQQLoginRsp>(){}.getType());
				}
			};
			callback.onQQLogin(request.httpPost(),(WebWrapper.GetQQLoginRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void getWXLoginPost(WebWrapper.GetWXLoginReq param,WebWrapper.GetWXLoginCb callback) throws IllegalAccessException{
		// Posts to /AppMember/WeiXinLogin, the same path getTestPost appends by hand, but here
		// through NetworkRequest with a JSON body.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/AppMember/WeiXinLogin",
					new Gson().toJson(param), 
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.GetWXLoginRsp>(){}.getType());
				}
			};
			callback.onWXLogin(request.httpPost(),(WebWrapper.GetWXLoginRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void wxAuthorize(WebWrapper.WXAuthorizeReq param,WebWrapper.WXAuthorizeCb callback) throws IllegalAccessException {
		// Unlike its neighbours, the address comes from WXEntryActivity.WX_AUTHORIZE_URL rather
		// than a literal path; the rest of the flow is unchanged.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
				WXEntryActivity.WX_AUTHORIZE_URL,
				new Gson().toJson(param), 
				containr,
				param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.WXAuthorizeRsp>(){}.getType());
				}
			};
			callback.onWXAuthorize(request.httpPost(),(WebWrapper.WXAuthorizeRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void getWhiteList(WebWrapper.GetWhiteListReq param,WebWrapper.GetWhiteListCb callback) throws IllegalAccessException {
		// Posts to /AppMember/WhiteList and passes the parsed GetWhiteListRsp to the callback.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/AppMember/WhiteList",
					new Gson().toJson(param), 
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.GetWhiteListRsp>(){}.getType());			
				}
			};
			callback.onGetWhiteList(request.httpPost(),(WebWrapper.GetWhiteListRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public static void getUserInfoById(WebWrapper.GetUserInfoByIdReq param,WebWrapper.GetUserInfoByIdCb callback) {
		// From here on the paths start with lower-case /appmember; they reach NetworkRequest
		// exactly as written, so letter case matters only as far as the server treats it.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/GetMemberByID", 
					new Gson().toJson(param), 
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.GetUserInfoByIdRsp>(){}.getType());		
				}
			};
			callback.onGetUserInfoById(request.httpPost(),(WebWrapper.GetUserInfoByIdRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}	
	}
	
	public static void getShelfRecommend(WebWrapper.GetShelfRecommendReq param,WebWrapper.GetShelfRecommendCb callback) {
		// Posts to /appmember/ShelfEffects and passes the parsed GetShelfRecommendRsp to the
		// callback.
		ResponseContainer containr = new ResponseContainer();
		try{
			NetworkRequest request = new NetworkRequest(
					"/appmember/ShelfEffects", 
					new Gson().toJson(param), 
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.GetShelfRecommendRsp>(){}.getType());		
				}
			};
			callback.onGetShelfRecommend(request.httpPost(),(WebWrapper.GetShelfRecommendRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void getReadProgress(WebWrapper.GetReadProgressReq param,WebWrapper.GetReadProgressCb callback) {
		// Posts to /appmember/ReadProgressGet and passes the parsed GetReadProgressRsp to the
		// callback.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
				"/appmember/ReadProgressGet",
				new Gson().toJson(param), 
				containr,
				param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.GetReadProgressRsp>(){}.getType());		
				}
			};
			callback.onGetReadProgress(request.httpPost(),(WebWrapper.GetReadProgressRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void commitReadProgress(WebWrapper.CommitReadProgressReq param,WebWrapper.CommitReadProgressCb callback) {
		// Posts to /appmember/ReadProgressSave and passes the parsed CommitReadProgressRsp to the
		// callback.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/ReadProgressSave",
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.CommitReadProgressRsp>(){}.getType());		
				}
			};
			callback.onCommitReadProgress(request.httpPost(),(WebWrapper.CommitReadProgressRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void uploadReadTime(WebWrapper.UploadReadTimeReq param,WebWrapper.UploadReadTimeCb callback) {
		// Posts to /appmember/ReadTime and passes the parsed UploadReadTimeRsp to the callback.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/ReadTime",
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.UploadReadTimeRsp>(){}.getType());		
				}
			};
			callback.onUploadReadTime(request.httpPost(),(WebWrapper.UploadReadTimeRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void authorRedPacket(WebWrapper.AuthorRedPacketReq param,WebWrapper.AuthorRedPacketCb callback) {
		// Posts to /appmember/GetAuthorRedPacket and passes the parsed AuthorRedPacketRsp to the
		// callback.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/GetAuthorRedPacket",
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.AuthorRedPacketRsp>(){}.getType());
				}
			};
			callback.onAuthorRedPacket(request.httpPost(),(WebWrapper.AuthorRedPacketRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void setShareSuccess(WebWrapper.ShareSuccessReq param,WebWrapper.ShareSuccessCb callback) {
		// Posts to /appmember/ActiveShareSuccess and passes the parsed ShareSuccessRsp to the
		// callback.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/ActiveShareSuccess", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.ShareSuccessRsp>(){}.getType());
				}
			};
			callback.onShareSuccess(request.httpPost(),(WebWrapper.ShareSuccessRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void getBookcityData(WebWrapper.BookcityDataReq param,WebWrapper.BookcityDataCb callback) {
		// Posts to /appindex/page; unlike most methods, this one logs the response before parsing
		// it.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appindex/page", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					// Logging comes before parsing, so the raw text is recorded even if Gson then
					// fails on it.
					Logger.logResponse(logger, content);
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.BookcityDataRsp>(){}.getType());
				}
			};
			callback.onBookcityData(request.httpPost(),(WebWrapper.BookcityDataRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void getHeaderData(WebWrapper.GetHeaderDataReq param,WebWrapper.GetHeaderDataCb callback) {
		// Posts to /appindex/header, logging the raw response before parsing it into a
		// GetHeaderDataRsp.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appindex/header", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					Logger.logResponse(logger, content);
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.GetHeaderDataRsp>(){}.getType());
				}
			};
			callback.onGetHeaderData(request.httpPost(),(WebWrapper.GetHeaderDataRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void getBookcityRecommend(WebWrapper.BookcityRecommendReq param,WebWrapper.BookcityRecommendCb callback) {
		ResponseContainer containr = new ResponseContainer();
		// the raw response text is handed to the callback unparsed
		final String[] resultStr = new String[1];
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/person", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					Logger.logResponse(logger, content);
					resultStr[0] = content;
				}
			};
			callback.onBookcityRecommend(request.httpPost(),resultStr[0]);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void getNewUserMessage(WebWrapper.NewUserReq param,WebWrapper.NewUserCb callback){
		// Posts to /appmember/GetNewUserMessage and passes the parsed NewUserRsp to onNewUser.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/GetNewUserMessage", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.NewUserRsp>(){}.getType());
				}
			};
			callback.onNewUser(request.httpPost(),(WebWrapper.NewUserRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void getShareBook(WebWrapper.ShareBookReq param,WebWrapper.ShareBookCb callback) {
		// Posts to /appmember/GetShareBook and passes the parsed ShareBookRsp to onShareBook.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/GetShareBook", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.ShareBookRsp>(){}.getType());
				}
			};
			callback.onShareBook(request.httpPost(),(WebWrapper.ShareBookRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public static void publishComment(WebWrapper.PublishCommentReq param,WebWrapper.PublishCommentCb callback) {
		// Posts to /appmember/PublishComment and passes the parsed PublishCommentRsp to
		// onPublishComment.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/PublishComment", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.PublishCommentRsp>(){}.getType());
				}
			};
			callback.onPublishComment(request.httpPost(),(WebWrapper.PublishCommentRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
		
	public static void getLoginCode(WebWrapper.GetLoginCodeReq param,WebWrapper.GetLoginCodeCb callback) {
		// Posts to /appmember/SendLoginCode and passes the parsed GetLoginCodeRsp to
		// onGetLoginCode.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest("/appmember/SendLoginCode", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.GetLoginCodeRsp>(){}.getType());
				}
			};
			callback.onGetLoginCode(request.httpPost(),(WebWrapper.GetLoginCodeRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void loginByCode(WebWrapper.LoginByCodeReq param, WebWrapper.LoginByCodeCb callback) {
		// Posts to /appmember/LoginByCode and passes the parsed LoginByCodeRsp to onLoginByCode.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/LoginByCode", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.LoginByCodeRsp>(){}.getType());
				}
			};
			callback.onLoginByCode(request.httpPost(),(WebWrapper.LoginByCodeRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void loginByPw(WebWrapper.LoginByPwReq param,WebWrapper.LoginByPwCb callback) {
		// Posts to /appmember/LoginByPass and passes the parsed LoginByPwRsp to onLoginByPw.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/LoginByPass", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.LoginByPwRsp>(){}.getType());
				}
			};
			callback.onLoginByPw(request.httpPost(),(WebWrapper.LoginByPwRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}	
	
	public static void getUserByMobile(WebWrapper.GetUserByMobileReq param,WebWrapper.GetUserByMobileCb callback) {
		// Posts to /appmember/FindPasswordUser and passes the parsed GetUserByMobileRsp to the
		// callback.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/FindPasswordUser", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.GetUserByMobileRsp>(){}.getType());
				}
			};
			callback.onGetUserByMobile(request.httpPost(),(WebWrapper.GetUserByMobileRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void getFindPwSmsCode(WebWrapper.GetFindPwSmsCodeReq param,WebWrapper.GetFindPwSmsCodeCb callback) {
		// Posts to /appmember/SendFindPasswordCode and passes the parsed GetFindPwSmsCodeRsp to
		// the callback.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/SendFindPasswordCode", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.GetFindPwSmsCodeRsp>(){}.getType());
				}
			};
			callback.onGetFindPwSmsCode(request.httpPost(),(WebWrapper.GetFindPwSmsCodeRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void verifyFindPwSmsCode(WebWrapper.VerifyFindPwSmsCodeReq param,WebWrapper.VerifyFindPwSmsCodeCb callback) {
		// Posts to /appmember/ValFindPassword and passes the parsed VerifyFindPwSmsCodeRsp to the
		// callback.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/ValFindPassword", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.VerifyFindPwSmsCodeRsp>(){}.getType());
				}
			};
			callback.onVerifyFindPwSmsCode(request.httpPost(),(WebWrapper.VerifyFindPwSmsCodeRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	public static void findPassword(WebWrapper.FindPasswordReq param,WebWrapper.FindPasswordCb callback){
		// Posts to /appmember/FindPassword and passes the parsed FindPasswordRsp to
		// onFindPassword.
		ResponseContainer containr = new ResponseContainer();
		try {
			NetworkRequest request = new NetworkRequest(
					"/appmember/FindPassword", 
					new Gson().toJson(param),
					containr,
					param) {
				@Override
				public void parseHttpContent(String content,ResponseContainer cont) {
					cont.response = new Gson().fromJson(content, new TypeToken<WebWrapper.FindPasswordRsp>(){}.getType());
				}
			};
			callback.onFindPassword(request.httpPost(),(WebWrapper.FindPasswordRsp)containr.response);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public static void updateVersionInfo(WebWrapper.UpdateVersionInfoCb callback) {
		// Starts as a default object, so the callback gets this empty instance whenever no body is
		// parsed, for example after a non-200 status or an exception.
		WebWrapper.UpdateVersionInfo rspMsg = new WebWrapper.UpdateVersionInfo();
		// Code scheme shared with getSettingInfo and getTestPost: 0 after a 200 body is parsed,
		// the status itself for any other status, 9997 on SocketTimeoutException, 9999 on any
		// other Exception not caught earlier, and this starting value when a SocketException or
		// UnknownHostException leaves it untouched.
		int rspCode = 9998;
		
		HttpURLConnection connection = null;
		
		try {
			String url = UrlConstants.UPDATE_VERSION_URL;
			Logger.debug(logger, "updateVersionInfo: " + url);

			URL urlObj = new URL(url);
			// composeGetRequest only configures the connection; the network exchange starts at
			// getResponseCode, so connect and read failures surface there.
			connection = composeGetRequest(urlObj);

			int responseCode = connection.getResponseCode();
			Logger.debug(logger, "httpGetEx status code: " + responseCode);
			// Only status 200 is read. Any other status, such as 204 or 404, is reported as its
			// own number; for 404 the callback gets rspCode 404 and the default rspMsg.
			if (responseCode == HttpURLConnection.HTTP_OK) {

				BufferedReader br = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				// readLine strips line terminators, so a multi-line body is joined into one string
				// before parsing.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				Logger.debug(logger, "httpGetEx: " + url + "\n" + "response content: \n" + sb.toString());
				Gson gson = new Gson();
				// A malformed body makes Gson throw, which lands in the generic Exception handler:
				// rspCode becomes 9999 and rspMsg keeps its default object.
				rspMsg = gson.fromJson(sb.toString(), new TypeToken<WebWrapper.UpdateVersionInfo>(){}.getType());
				rspCode = 0;
			} else {
				rspCode = responseCode;
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is not a SocketException subclass, but it must come before
			// the Exception handler to get its own code.
			e.printStackTrace();
			rspCode = 9997;
		} catch (SocketException e) {
			// This handler and the UnknownHostException one only print the trace, so rspCode
			// remains 9998.
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			rspCode = 9999;
		} finally {
			try {
				if (connection != null) {
					// The stream is fetched again only to close it; for a status of 400 or above
					// getInputStream throws an IOException, which the catch below prints before
					// the callback still runs.
					InputStream inputStream = connection.getInputStream();
					if (inputStream != null) {
						inputStream.close();
					}
				}
			}catch(Throwable t) {
				t.printStackTrace();
			}
		}
						
		// Reached after every caught Exception as well as on success, so the callback runs exactly
		// once unless an Error escapes.
		callback.onUpdateVersionInfo(rspCode, rspMsg);
	}
	
	public static void getSettingInfo(WebWrapper.GetSettingInfoCb callback) {
		
		String rspString = null;
		// Same GET flow as updateVersionInfo against UrlConstants.SETTING_URL, with the same
		// codes, but the callback also receives the raw response text.
		Entity.ExpanderItemList rspMsg = new Entity.ExpanderItemList();
		int rspCode = 9998;
		
		HttpURLConnection connection = null;
		
		try {
			String url = UrlConstants.SETTING_URL;
			Logger.debug(logger, "getSettingInfo: " + url);

			URL urlObj = new URL(url);
			connection = composeGetRequest(urlObj);

			int responseCode = connection.getResponseCode();
			Logger.debug(logger, "httpGetEx status code: " + responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK) {

				BufferedReader br = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				Logger.debug(logger, "httpGetEx: " + url + "\n" + "response content: \n" + sb.toString());
				// The text is kept before parsing, so if Gson then throws the callback gets code
				// 9999 together with the full text and the default ExpanderItemList.
				rspString = sb.toString();
				Gson gson = new Gson();
				rspMsg = gson.fromJson(sb.toString(), new TypeToken<Entity.ExpanderItemList>(){}.getType());
				rspCode = 0;
			} else {
				rspCode = responseCode;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			rspCode = 9997;
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			rspCode = 9999;
		} finally {
			try {
				if (connection != null) {
					InputStream inputStream = connection.getInputStream();
					if (inputStream != null) {
						inputStream.close();
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
						
		// rspString is non-null only when a 200 body was read.
		callback.onGetSettingInfo(rspCode, rspString, rspMsg);
	}
	
	/**
	 * Opens and configures a GET connection without connecting: a JSON content type, client
	 * headers built from NetworkUtil values, a session code encoded from the app context, and both
	 * timeouts. Any exception, including one from encodeSessionCode, reaches the caller with its
	 * original type, so the caller's specific handlers still apply.
	 */
	private static HttpURLConnection composeGetRequest(URL urlObj) throws Exception { 	
		
		HttpURLConnection connection = null;
		try {

			connection = (HttpURLConnection)urlObj.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "text/json");
			connection.setRequestProperty("xxsyversion", NetworkUtil.getAppVersion());
			connection.setRequestProperty("xxsysys", "Android");
			connection.setRequestProperty("xxsysite", "6");
			connection.setRequestProperty("xxsychannel", NetworkUtil.getChannel());
			// Computed on every call from AppManager.getContext(), so each request carries the
			// session state current at that moment.
			String sessionCode = UserSession.encodeSessionCode(AppManager.getContext());
			connection.setRequestProperty("xxsysessioncode", sessionCode);
			connection.setRequestProperty("xxsyimei", NetworkUtil.getImei());
			// 25000 ms is 25 seconds for each phase separately, so a slow connect followed by a
			// slow read can take up to about 50 seconds before a SocketTimeoutException.
			connection.setConnectTimeout(25000);
			connection.setReadTimeout(25000);
			
		} catch (Exception e) {
			throw e;
		}
		
		return connection;
	}
	
	/**
	 * Posts the public fields of param as name=value pairs to the server's WeiXinLogin address
	 * without going through NetworkRequest. Result codes follow the same scheme as updateVersionInfo.
	 */
	public static void getTestPost(WebWrapper.GetTestSignReq param, WebWrapper.GetTestSignCb callback) {
		WebWrapper.GetTestSignRsp rspMsg = new WebWrapper.GetTestSignRsp();
		int rspCode = 9998;

		// The address is built here from UrlConstants.baseUrl plus a fixed path, not passed
		// through NetworkRequest.
		String strUrl = UrlConstants.baseUrl + "/AppMember/WeiXinLogin";
		// param appears in this log line through its toString.
		Logger.debug(logger, "httpPost: " + "url: " + strUrl + "\n" + "req:" + param);
		
		HttpURLConnection connection = null;
		try {
			URL url = new URL(strUrl);

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// These 5000 ms timeouts are far shorter than composeGetRequest's 25000 ms, and none
			// of that method's custom headers are set here.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);

			// getFields returns every public field, inherited ones included, in no guaranteed
			// order, so the order of the pairs in the body may differ between runs.
			Field[] fields = param.getClass().getFields();
			// compose post data
			StringBuffer sb = new StringBuffer();
			for (Field f : fields) {
				// Values enter the body as their String form, so a null field becomes the text
				// null; f.get may throw IllegalAccessException, which ends in the generic handler
				// as 9999.
				sb.append(f.getName() + "=" + f.get(param));
				Logger.debug(logger, f.getName() + "=" + f.get(param) + "\n");
				sb.append("&");
			}

			// Removes the trailing ampersand: fields a="x" and b=null give a=x&b=null. The length
			// check keeps a class with no public fields from calling deleteCharAt(-1), which would
			// throw, so an empty body is sent instead.
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			Logger.debug(logger, "composePostRequest params:\n" + sb.toString());			
			
			// With doOutput set, writing to getOutputStream makes this a request with a body, and
			// getResponseCode below sends it and waits for the reply.
			byte[] body = sb.toString().getBytes("UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body);

			int responseCode = connection.getResponseCode();
			Logger.debug(logger, "httpPost status code: " + responseCode);

			if (responseCode == HttpURLConnection.HTTP_OK) {

				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder sb2 = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb2.append(line);
				}

				Logger.debug(logger, "httpPost: " + strUrl + "\n" + "response content: \n" + sb2.toString());
				Gson gson = new Gson();
				// A body Gson cannot parse throws into the generic handler, giving 9999 and the
				// default GetTestSignRsp.
				rspMsg = gson.fromJson(sb2.toString(),new TypeToken<WebWrapper.GetTestSignRsp>() {
						}.getType());
				rspCode = 0;
			} else {
				rspCode = responseCode;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			rspCode = 9997;
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			rspCode = 9999;
		} finally {
			try {
				if (connection != null) {
					// As in the GET methods, the stream is fetched only to close it; here only
					// IOException is caught, which covers the throw getInputStream makes for error
					// statuses.
					InputStream inputStream = connection.getInputStream();
					if (inputStream != null) {
						inputStream.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Called once after the try finishes, whichever handler ran, carrying either the parsed
		// message or the default one.
		callback.onGetTestSign(rspCode, rspMsg);
	}
}
