/*
 * Holds the app's data shapes as static nested classes with public fields and no behaviour beyond
 * a few constructors and field defaults. Callers set and read the fields directly, so a default
 * given here is exactly what a reader sees for any field left unset. Many of the classes implement
 * Serializable, and those that hold lists of other types keep the element types Serializable too.
 * A whole object graph, such as a User with its medals and tickets, can therefore be written out
 * in one step.
 */
package com.nornenex.app.webservice;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The outer class has no members of its own, and the nested classes are static, so they are
 * created as new Entity.Book() without any Entity instance.
 */
public class Entity {

	public static class ReadTime {
		public String chapterId;
		public int userId;
		public String startTime;
		public String endTime;
		public int readTimes;   //阅读次数
		public int readPagingType;
		public String bookId;
		public String ext2;
		public String ext3;
		public int ext1;

		public ReadTime(){
			
		}
		/**
		 * Leaves chapterId and the three ext fields at null or 0; the empty constructor leaves
		 * every field at its default.
		 */
		public ReadTime(int userId, String startTime, String endTime,
				int readTimes, int readPagingType, String bookId) {
			super();
			this.userId = userId;
			this.startTime = startTime;
			this.endTime = endTime;
			this.readTimes = readTimes;
			this.readPagingType = readPagingType;
			this.bookId = bookId;
		}
	}
	
	/**
	 * Not Serializable, unlike Skin and most of the classes below.
	 */
	public static class AuthorRedPacket{
		public String Url;   //红包链接
		public String Title;  //红包标题
		public int EnableRedPacket;  //是否开启
		public int State;
	}
	
	/**
	 * Skin.state holds one of these values; Java serializes enum constants by name, so renaming a
	 * constant breaks reading Skin objects serialized before the rename.
	 */
	public enum SkinState{
		DOWNLOAD,          // 下载
		UPDATE,            // 更新
		APPLY,             //应用
		APPLiED,            //已应用
		STOP,            //禁用
	}
	
	/**
	 * Has no serialVersionUID, so the JVM derives one from the class structure, and adding or
	 * removing a field makes earlier serialized copies unreadable. The same holds for every
	 * Serializable class here except Chapter and WebViewParams.
	 */
	public static class Skin implements Serializable{
		public String Name;  //皮肤名称
		public String EnglishName;   //皮肤英文名称
		public String DownloadUrl;  //下载地址
		public String SkinVersion="1.0";    //皮肤版本号，默认1.0
		public String CoverUrl;   //封面地址
		public String SkinColor;     //其他界面颜色
		public String UseTheme;      //是否使用主题
		public String ApkVersion;    //软件版本号
		public String Length;   //下载资源长度
		public int Level; //下载接口状态:0,不需要更新 1需要更新 【客户端扩展】
		public String DisplayUrl;  //预览图地址
		public int finished; //是否下载完毕:0,no 1 yes 【客户端扩展】
		public String HintLevel;
		public SkinState state;
		public boolean Enable;
	}
	
	
	
	/**
	 * subItemArr holds BookCitySubHeader items, which are Serializable, so a header serializes
	 * together with its sub-items.
	 */
	public static class BookCityHeader implements  Serializable{
		public String title; //大标题
		public  ArrayList<BookCitySubHeader> subItemArr; //子内容
		public int isFix;          	// 是否固定栏目1是  0否
		public int titleType;    
		public int contentType;    //内容形式:  1  2  3
		public int index;          //当前栏目位置
		public float subItemBackAlpha;    //子内容背景色透明度
		public String subItemBackColor;    //子内容背景色
		public String fontColor;          //子内容字体颜色
		public String imageUrl;
		public String contentURl;         //url
	}
	
	public static class BookCitySubHeader implements  Serializable{
		public String content;    //品牌词 or url
		public int type;          //内容形式：正常文本 品牌词 url
		public String imageUrl;
		public int skipType;       //跳转形式：url 分类 搜索结果页
		public ArrayList<String> contentArr;
		public String skipUrl;
	}
	
	public static class BookCityNotice implements  Serializable{
		public String Title;
		public String type;
		public String Content;
		public String Href;
		public String Src;
	}
	
	
	/**
	 * 书城图书实体
	 */
	public static class BookcityBook implements  Serializable{
		/**
		 * ClassId and BookId are ints here, while Book stores its Id as a String, so values copied
		 * between the two need conversion.
		 */
		public String Title;
		public int ClassId;
		public int BookId;
		public String AuthorName;
		public String BigCover;
		public String Intro;
		public String ClassColor;
		public String type;
		public String ClassName;
		public String InfoUrl;
		public String MarkUrl;
		public String SmallCover;
	}
	
	/**
	 * 用户
	 * 
	 */
	public static class User implements Serializable{
		/**
		 * Id is a String here, but ReadTime, Book and ReadProgress keep the user id as an int, so
		 * it must be parsed when copied across.
		 */
		public String Id;           //用户id
		public String Nickname;     //用户名，昵称
		public String Name;         //真名
		public String Account;      //账号
		public String Password;    //密码
		public String Mobile;      //手机号码
		public String Fans;        //总粉丝数量，可能超过4294967296，使用string存储
		public String CreateTime; //用户创建日期
		public String LastLoginTime; //用户最后登陆时间
		public int Montickets; //月票
		public int Assesstickets;    //总评价票数
		public int Level;           //等级
		public int Channel;         //渠道号
		public int Group;
		public int Status;         //用户状态
		/**
		 * MonthTicket, CommentTicket and Medal all implement Serializable, which serializing a
		 * User with these lists requires; putting any other element type into them makes the write
		 * throw NotSerializableException.
		 */
		public ArrayList<MonthTicket> MonthTicketList;
		public ArrayList<CommentTicket> CommentTicketList;
		/**
		 * Defaults to -1, so an unassigned value differs from 0.
		 */
		public int loginMethod = -1;   //登陆方式
		public String cookie;
		public boolean bLogin;
		public boolean AssessGived;   //本月是否赠送月票
		public int isNewUser;  //是否新用户
		public String MedalChars;
		public ArrayList<Medal> MedalList;
		public long LevelUpSurplusFans;
		public int GiveNextMonSurplusConsume;
		public String TencentLoginCode; //腾讯登录code
		public boolean bComMedal; //总评勋章
		public boolean bMonMedal; //月票勋章
		public boolean bZhenMedal; //镇版勋章
		public int AutoSubscribe = 0;   	//自动订阅  0关  1开
		public int IsBindingMobile;     //是否绑定手机号

		public int GiveAssessSurplusConsume;

	}
	
	/**
	 * 勋章
	 */
	public static class Medal implements Serializable{
		public String Name; //名称
		public int Id; //勋章ID
		public int Level; //等级
	}
	
	/**
	 * 总评月票
	 */
	public static class MonthTicket  implements Serializable{
		public String discription; //描述
		public String type; //类型
	}
	
	
	
	/**
	 * 总评票
	 */
	public static class CommentTicket implements Serializable{
		public String discription; //描述
		public String type; //类型
	}
	
	/**
	 * 找回密码的手机列表
	 */
	public static class FindPasswordUser implements Serializable{
		public String Mobile; //手机号
		public String HideMobile; //隐藏
		public int IsBanding; //是否绑定
		public String UserName;
		public String Uid;
	}
	
	/**
	 * Cookie
	 */
	public static class Cookie {
		/**
		 * Not Serializable; Session_Code starts as "0" rather than null.
		 */
		public String Session_Code="0";
	}

	/**
	 * 书籍实体
	 * 
	 * 
	 */
	public static class Book implements Serializable {
		/**
		 * Title, folderId, folderName and strLength start non-null, so reading them never yields
		 * null unless null is assigned; every other String field starts null.
		 */
		public String Id;
		public String Title = "";
		public String Author; //作者
		public String AuthorId; //作者ID
		public int Vip; //是否付费 1 是  0 否
		public String Intro; //简介
		public String Status; //状态
		public String Words; //字数
		public String Clicks; //点击量
		public String Favorites; //收藏量
		public String Assess; //总评
		public String Fans; //粉丝数量，可能超过4294967296，使用string存储
		public String CreateTime; //书籍上传时间
		public String ChapterName; //最新章节名称
		public String ChapterId; //最新章节ID
		public int ClassId; //分类ID
		public String ClassName; //分类名称
		public int Jewels; //活跃度
		public String UpdateTime; //更新时间
		public String InsertTime; //加入时间
		public int AuthorLevel; //作者等级
		public String SpecialOffer; //特价
		public int IsMonthly;
		public int Mons; //月票
		public int Flowers; //鲜花
		public int Check;
		public int cover;
		public int size;
		public int hits;  //点击量（本地统计，线上请勿使用）
		public int selectedSize = 0;
		public String bookPath;
		public String expandedName;
		public String lastReadChapterId;
		public String folderId = "0";
		public String folderName = "未分类";
		public String strLength = ""; //书籍大小 
		public boolean isChecked = false; 
		public boolean isFolder = false;
		public long lastModifiedTime; 
		public int isHistory; //是否历史书籍
		public String clickLastUpdateTime;  //点击量最后一次更新时间（本地统计，线上请勿使用）
		public int isImported; //是不通过扫描导入的书籍（本地统计，线上请勿使用）1 是 0 否
		public String readTime;  //最新阅读时间
		public int userId;    //用户id
		public int progress;    //阅读进度
		/**
		 * Java names are case-sensitive, so intro and Intro are two separate fields that can hold
		 * different text.
		 */
		public String intro;    //描述
		public int isCollect;   //是否是收藏的书 1 是 0 不是（默认为0）
	}

	/**
	 * 章节实体
	 */
	public static class Chapter implements Serializable {
		/**
		 * A fixed serialVersionUID keeps serialized chapters readable after changes that Java
		 * serialization treats as compatible, such as adding a field.
		 */
		private static final long serialVersionUID = 7288490904968886389L;
		public String Id; //章节ID
		public String Title; //标题
		public int Price; //价格
		public int Flag; //1 收费章节
		public int Check; //1  审核通过
		public String UpdateTime; //更新时间
		public String Content; //章节内容
		public int IsVip; //是否VIP 1 是  0 否
		public String BookId;
		public String AuthorId;
		public int ChapterSort;
		public String PreviousId; //上一章节Id
		public String NextId; //下一章节Id
		public int Purchased; //是否购买
		public String CreateTime; //创建时间
		public int isDownload; //是否下载
		public int Words; //字数
		public int VolumeId; //分卷ID
		public int DisCount; //折扣, 0 为无折扣。
		public String DisCountEndTime; //折扣结束时间
		
		/**
		 * 以下为客户端字段
		 */
		public int IsChanging; //是否正在下载 1下载中，非1未下载或下载完毕
		public String message;  //交互消息
		public int pageIndex;
		public int chapterPageCount;
		public int startIndex;
		public int endIndex;
		public String percent1;
		public String contentKey;
		public String chapterType;
		public String chapterpath;
		/**
		 * Not transient, so a serialized Chapter carries the whole byte array with it.
		 */
		public byte[] chapterBytes;
		public int chapterIndex;
		public int bookmarkByteOffset; // 书签起始位置
		
	}
	
	/**
	 * 阅读推荐书籍实体
	 */
	public static class ShelfRecommend {
		/**
		 * Not Serializable; Click and Words are ints here, while Book keeps click and word counts
		 * as Strings.
		 */
		public String Id;           //推荐书籍ID
		public String Title;        //推荐书籍标题
		public String AuthorName;   //作者名
		public int ClassId;         //分类ID
		public String ClassName;    //分类名称
		public String Intro ;       //简介
		public String Status;   //书籍连载状态
		public int Click;           //点击量
		public int Words;           //总字数
		public int IsVip;			//是否收费：1-是， 0-否
		public int Type;            			//1--有页眉页脚， 0--无页眉页脚
		public String SubTitle;     //副标题
		public String JumpUrl;      //点击跳转链接
		public String JumpPic;      //底部图片
	}
	
	/**
	 * 书籍阅读进度实体
	 */
	public static class ReadProgress {
		/**
		 * Every id here is an int, unlike Chapter and Book, whose ids are Strings.
		 */
		public int Id;
		public int ChapterId;  //当前阅读章节
		public int ReadIndex;  //卷内章节索引
		public int BookId;   
		public int VolumeId;  //当前阅读卷
		public int Rate;      //进度
		public int UserId;    //用户id
		public String UpdateTime;
		public String ChapterTitle;
		public int ChapterWords;
	}
	
	
	/**
	 * 扩展栏目实体类
	 */
	public static class ExpanderItemList {
		public ArrayList<ExpanderItem> Personcenter;
		public ArrayList<ExpanderItem> Setting;
		/**
		 * A field may share its type's name: in type positions the name means the class, and in
		 * expressions it means this field.
		 */
		public ReadRecommend ReadRecommend;    // 阅读推广
		public ChapterEndLink ChapterEndLink;   //章节尾链接
		public Splash Splash;
		/**
		 * Holds Serializable Skin objects, although this holder class is not Serializable itself.
		 */
		public ArrayList<Skin> Skins;
		public String ChannelDownloadUrl;     //渠道下载链接
		public String OfficialDownloadUrl;    //官网下载链接
		public boolean IsNetHttps;
		public boolean IsApiHttps;
		public String AndroidPatchDownloadUrl;
		public String NickNameUrl;
		public boolean EnableThirdPartyLoginMark;
		public String ReadCheerTxt;
	}
	
	
	
	public static class Splash {
		public boolean visible;
		public String jumpUrl;
		public String imgUrl;
		public String imgVersion;
		public int timesAday;
		public int timer;
	}
	
	
	/**
	 * Unlike ReadRecommend, whose pageState defaults to 0, the title-bar flag here defaults to 1.
	 */
	public static class ChapterEndLink {
		public String url;
		public String iconUrl;
		public String title;
		public String content;
		public int state=1;          //0-无动作跳转， 1-正常链接跳转
		public int huodongState=0;  //0-官方活动， 1-活动结束， 2-活动暂停， 3-活动下架
		public int pageHeadState = 1;   //0-不显示标题栏， 1-显示标题栏
	}
	
	
	public static class ReadRecommend {
		public String url;
		public String localRecommend; //兜底数据
		public int state=1;      //0-无动作跳转， 1-正常链接跳转
		public int pageState=0;  //0-不显示标题栏， 1-显示标题栏
	}
	
	/**
	 * 扩展栏目实体
	 */
	public static class ExpanderItem {
		public String imgUrl;
		public String title;
		public String hint;
		public String url;
		public String analyticFlag;
		public boolean needLogin;
		public String englishName;
		public String textColor;
	}

	public static class NoticeItem {
		public String noticeTitle;
		public String noticeContent;
		public String noticeTime;
		public String noticeUrl;
	}
	
	public static class ScanItem {
		public String fileName;
		public String path;
		public int format;
		public long date;
		public long fileLength;
		public boolean imported;
		public String expandName;
		public String firstLetter;
	}

	/**
	 * fileType starts as "txt" rather than null.
	 */
	public static class FileItem {
		public String fileName;
		public String filePath;
		public String fileType = "txt";
		public long fileDate; //创建日期
		public boolean isDirectory;
		public long fileLength;
		public int childNum; //子item个数
		public boolean isImported; //是否导入
		
	}

	/**
	 * userId is a String here, whereas most other classes store it as an int.
	 */
	public static class BookFolder {
		public String userId; 
		public String userName;
		public String folderName;
		public int childCount;
		public String bookIds; 
	}
	
	/**
	 * 书籍目录
	 */
	public static class BookMarkInfo {
		/**
		 * chapterId and bookId start as "0" rather than null, while userId is an int that defaults
		 * to 0.
		 */
		public String chapterName;
		public String chapterId = "0";
		public String percent; //百分比
		public String reaProgress; //阅读进度
		public int progress; //进度
		public String bookId = "0";
		public String flag;
		public String fileName;
		public String reference;  //开始位置
		public boolean checked;
		public String createTime;
		public String type;
		public int userId;
		public String chapterContentLength;

	}
	
	public static class WebViewParams implements Serializable {
		/**
		 * Fixed at 1, so serialized copies stay readable after compatible field changes.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * Declaring this constructor removes the implicit no-argument one, so every WebViewParams
		 * needs url, title and type up front; the fields stay public and can still change later.
		 */
		public WebViewParams(String url, String title,int type){
			this.url = url;
			this.title=title;
			this.type=type;
		}
		public String title;
		public String url;
		public int type;  //0,网页 1,活动

	}
	
	/**
	 * 字体
	 */
	public static class FontItem {
		/**
		 * Every String starts empty rather than null, and imgId starts at -1 rather than 0.
		 */
		public String name = "";
		public String abbreviativeName = "";
		public String size = "";  //单位字节
		public String site = "";
		public int imgId = -1;
		public boolean isChoosed = false;
		public boolean isExist = false;
	}

	public static class NewUser implements Serializable{
		public int userType;   //是否新用户	1-不是 2-是新用户
		public int userLoginDay;   //是新用户时第几天登陆
	}
	
	
	/**
	 * Serializable with only String and int fields, so no element type needs checking, but it has
	 * no serialVersionUID.
	 */
	public static class ShareInfo implements Serializable{
		public String title;
		public String content;
		public String platformName;
		public String jumpUrl;
		public String imgUrl;
		public int resPosition;
	}
	
}
