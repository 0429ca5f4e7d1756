/*
 * A share dialog that shows a grid of eight cells: five social platforms reached through the share
 * library, a system chooser cell and two blank cells. Each constructor records what to share,
 * builds the cells and the platform list, then inflates the view and shows the dialog, so all
 * setup is done before show(). A tap on the grid goes to ShareItemClickListener. A page picture is
 * shared at once; a book with a known id and no author is first loaded through WebWrapper with
 * ShareLoadCallback; any other case builds its text and links from the dialog's fields and calls
 * share. ShareLoadCallback reads and fills those fields through the static accessors.
 */
package com.nornenex.thirdplatform.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.base.BaseDialog;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.view.autolayout.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends BaseDialog {
	protected static final Logger.LogConfig LOG_CONFIG = new Logger.LogConfig() {
		@Override
		public String tag() {
			return ShareDialog.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};

	/**
	 * The book id is appended at each use, followed by "&fromurl=android"; for id 123 that gives
	 * ...bookid=123&fromurl=android.
	 */
	static final String PAGE_INFO_URL = "http://m.novelsite.example/Page/Info?bookid=";

	List<ShareItem> shareItems = new ArrayList<ShareItem>();
	/**
	 * shareIcons and shareNames are parallel: index i of each becomes grid cell i. Cells 0–4 match
	 * the order of initPlatforms, cell 5 is the chooser and cells 6–7 are blank; initShareItems
	 * reads eight entries from each array.
	 */
	int[] shareIcons = { R.drawable.umeng_socialize_wxcircle,
			R.drawable.umeng_socialize_wechat, R.drawable.umeng_socialize_qq_on,
			R.drawable.umeng_socialize_qzone_on, R.drawable.umeng_socialize_sina_on,
			R.drawable.more, R.drawable.share_blank, R.drawable.share_blank, };
	String[] shareNames = { "朋友圈", "微信好友", "QQ好友", "QQ空间", "新浪微博", "更多", "", "", };

	private ArrayList<SnsPlatform> platforms = new ArrayList<SnsPlatform>();
	private String bookId, bookName, imageUrl, shareUrl, content, author;
	/**
	 * Text that replaces the book's title and intro in the share (the selected text of a page
	 * share).
	 */
	private String description;
	/**
	 * The picture of the page a page share sends; null for a book share.
	 */
	private Bitmap pageBitmap;
	/**
	 * When this is 1, the Weibo text uses the book-title form even if an author is set.
	 */
	private int shareType = 0;
	private GridView gridView = null;
	private ShareItemAdapter shareAdapter = null;
	private View nightView;

	/**
	 * Book share: content starts as the title and shareUrl is built here, while author stays null,
	 * so a tap loads the book whenever bookId is non-empty.
	 */
	public ShareDialog(Activity activity, String bookId, String bookName) {
		super(activity);
		Logger.debug(LOG_CONFIG, "XXSYShareDialog---constructor---1--");
		this.activity = activity;
		this.bookId = bookId;
		this.bookName = bookName;
		imageUrl = NetworkUtil.getBookCoverUrl(bookId);
		shareUrl = PAGE_INFO_URL + bookId + "&fromurl=android";
		content = bookName;

		initShareItems();
		initPlatforms();
		shareAdapter = new ShareItemAdapter(activity, shareItems);
		setupView();
		show();
	}

	/**
	 * With a non-null author, onItemClick builds content, imageUrl and shareUrl itself instead of
	 * loading the book; a null author falls back to the loading path.
	 */
	public ShareDialog(Activity activity, String bookId, String bookName, String author,
			int shareType) {
		super(activity);
		Logger.debug(LOG_CONFIG, "XXSYShareDialog---constructor---2--");
		this.activity = activity;
		this.bookId = bookId;
		this.bookName = bookName;
		imageUrl = NetworkUtil.getBookCoverUrl(bookId);
		this.author = author;
		this.shareType = shareType;

		initShareItems();
		initPlatforms();
		shareAdapter = new ShareItemAdapter(activity, shareItems);
		setupView();
		show();
	}

	/**
	 * Shares a picture of the reader's page together with the text selected on it. The picture
	 * already carries the page's colours, so theme is not applied again.
	 */
	public ShareDialog(Activity activity, Bitmap pageBitmap, int theme, String text, int shareType) {
		// bookId and bookName stay null here, so the click listener stores "-1"; onItemClick
		// checks pageBitmap first, so that id is never used.
		super(activity);
		Logger.debug(LOG_CONFIG, "XXSYShareDialog---constructor---3--");
		this.activity = activity;
		this.pageBitmap = pageBitmap;
		this.description = text;
		this.shareType = shareType;

		initShareItems();
		initPlatforms();
		shareAdapter = new ShareItemAdapter(activity, shareItems);
		setupView();
		show();
	}

	/**
	 * Must run after shareAdapter is created; the constructors keep that order, and otherwise the
	 * grid would get no adapter.
	 */
	private void setupView() {
		contentView = View.inflate(activity, R.layout.sharedialog, null);
		nightView = contentView.findViewById(R.id.share_night);
		gridView = (GridView) contentView.findViewById(R.id.share_grid);
		if (null != shareAdapter) {
			gridView.setAdapter(shareAdapter);
		}

		// The listener normalises the bookId it is given here; onItemClick still reads the
		// dialog's own bookId for the author and loading paths.
		gridView.setOnItemClickListener(new ShareItemClickListener(bookId, bookName));

		final ShareDialog self = this;
		gridView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					self.dismiss();
				}
				// Only the back key is consumed, so other keys still move and pick on the grid; the
				// dialog closes only on the back key's ACTION_UP.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

		@SuppressWarnings("deprecation")
		ViewTreeObserver vto = gridView.getViewTreeObserver();
		if (vto.isAlive()) {
			// The listener removes itself on the first layout, so the overlay is sized once, from
			// the grid's measured height; before Jelly Bean only the older remove method exists.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				@SuppressWarnings("deprecation")
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}

					// Night overlay covers the grid's measured height
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT, gridView.getHeight());
					nightView.setLayoutParams(layoutParams);
				}
			});
		}

		setNightViewVisible(ReaderSettings.getInstance().isNightMode());
	}

	protected void setNightViewVisible(boolean visible) {
		// Any exception is printed rather than thrown, so a failure only leaves the overlay's
		// visibility as it was.
		try {
			if (visible) {
				nightView.setVisibility(View.VISIBLE);
			} else {
				nightView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The count is fixed at 8, matching the cells in shareIcons and shareNames.
	 */
	private void initShareItems() {
		for (int i = 0; i < 8; i++) {
			ShareItem item = new ShareItem();
			item.setIcon(shareIcons[i]);
			item.setName(shareNames[i]);
			shareItems.add(item);
		}
	}

	/**
	 * The order must match cells 0–4, because share and sharePage use the tapped position as an
	 * index into this list; positions 5 and up never index it.
	 */
	private void initPlatforms() {
		platforms.clear();
		platforms.add(SHARE_MEDIA.WEIXIN_CIRCLE.toSnsPlatform());
		platforms.add(SHARE_MEDIA.WEIXIN.toSnsPlatform());
		platforms.add(SHARE_MEDIA.QQ.toSnsPlatform());
		platforms.add(SHARE_MEDIA.QZONE.toSnsPlatform());
		platforms.add(SHARE_MEDIA.SINA.toSnsPlatform());
	}

	/**
	 * Replaces the ShareItemClickListener that setupView installed, so the default share handling
	 * no longer runs.
	 */
	public final void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		gridView.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Static, so the host activity can forward its result without a dialog instance; the share API
	 * uses it to deliver platform results to the registered UMShareListener.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		UMShareAPI.get(AppManager.getContext()).onActivityResult(requestCode, resultCode, data);
	}

	/** Accessors for ShareLoadCallback, which fills the share from the loaded book. */
	static LoadingDialog getLoadingDialog(ShareDialog dialog) {
		return dialog.loadingView;
	}

	static Activity getActivity(ShareDialog dialog) {
		return dialog.activity;
	}

	static void hideLoading(ShareDialog dialog) {
		dialog.hideLoading();
	}

	static View getShareView(ShareDialog dialog) {
		return dialog.contentView;
	}

	static String getShareDescription(ShareDialog dialog) {
		return dialog.description;
	}

	static String getShareContent(ShareDialog dialog) {
		return dialog.content;
	}

	static void setShareContent(ShareDialog dialog, String content) {
		dialog.content = content;
	}

	static String getShareImage(ShareDialog dialog) {
		return dialog.imageUrl;
	}

	static void setShareImage(ShareDialog dialog, String imageUrl) {
		dialog.imageUrl = imageUrl;
	}

	static String getShareUrl(ShareDialog dialog) {
		return dialog.shareUrl;
	}

	static void setShareUrl(ShareDialog dialog, String shareUrl) {
		dialog.shareUrl = shareUrl;
	}

	class ShareItemClickListener implements AdapterView.OnItemClickListener {
		final ShareDialog dialog = ShareDialog.this;
		private String bookId;
		private String title;
		private UMShareListener shareListener;

		public ShareItemClickListener(String bookId, String title) {
			// Only the "2008" error shows a message asking the user to install the client. Any
			// other error, including a null message whose toString() throws, is swallowed by the
			// catch.
			shareListener = new UMShareListener() {

				@Override
				public void onResult(SHARE_MEDIA platform) {
					Toast.makeText(activity, "分享成功", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onError(SHARE_MEDIA platform, Throwable t) {
					try {
						String msg = t.getMessage().toString();
						if (!TextUtils.isEmpty(msg)) {
							if (msg.contains("2008")) {
								Toast.makeText(activity, "请安装客户端后重试",
										Toast.LENGTH_LONG).show();
							}
						}
					} catch (Throwable e) {
					}
				}

				@Override
				public void onCancel(SHARE_MEDIA platform) {
					if (activity != null) {
						Toast.makeText(activity, "分享取消", Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onStart(SHARE_MEDIA platform) {
				}
			};

			// A null or empty id is stored as "-1", which onItemClick treats as "no book".
			if (bookId != null && bookId.length() != 0) {
				this.bookId = bookId;
			} else {
				this.bookId = "-1";
			}

			this.title = title;
		}

		String getBookId() {
			return bookId;
		}

		/**
		 * The book's title, the share text used when the book cannot be loaded.
		 */
		String getShareText() {
			return title;
		}

		public void setBookInfo(String bookId, String bookName) {
			if (bookId != null && bookId.length() != 0) {
				this.bookId = bookId;
			} else {
				this.bookId = "-1";
			}
			this.title = bookName;
		}

		/**
		 * Positions below 5 go to a platform: Weibo (4) gets plain text with the cover image, the
		 * others get a web link with title, thumbnail and text as its description. Positions 5 and
		 * above, including the blank cells 6 and 7, open the system chooser.
		 */
		void share(int which, String text, String imgUrl, String url) {
			try {
				if (null == activity) {
					Logger.error(LOG_CONFIG, "Activity is null");
					return;
				}

				if (which < 5) {
					UMWeb web = new UMWeb(url);
					web.setThumb(new UMImage(activity, imgUrl));
					// An empty or null title falls back to the app's name, so the link card always
					// has a title.
					if (title != null && title.length() > 0) {
						web.setTitle(title);
					} else {
						web.setTitle("墨韵文学");
					}

					if (which == 4) { // 新浪微博
						String weiboText;
						// Example: author "X" with shareType 0 gives the author form; the same
						// author with shareType 1 gives the book-title form.
						if (TextUtils.isEmpty(author) || shareType == 1) {
							weiboText = "#墨韵文学好书分享#" + "我正在用墨韵文学阅读软件看一本好书《" + bookName
									+ "》,觉得不错，与大家一起分享@墨韵文学-官方微博  " + url;
						} else {
							weiboText = "#墨韵文学好书分享#" + author + "@墨韵文学-官方微博   " + url;
						}

						new ShareAction(activity).withText(weiboText)
								.withMedia(new UMImage(activity, imgUrl))
								.setPlatform(platforms.get(which).mPlatform)
								.setCallback(shareListener).share();
					} else {
						web.setDescription(text);
						new ShareAction(activity).withText("墨韵文学").withMedia(web)
								.setPlatform(platforms.get(which).mPlatform)
								.setCallback(shareListener).share();
					}
				} else {
					if (TextUtils.isEmpty(author)) { // 书籍分享
						// With bookId "-1" the text is the passed text plus url, for example the
						// app name and the app-store link; otherwise it is a fixed sentence naming
						// the book with its info page link.
						String bookText = "-1".equals(bookId) ? text + " " + url
								: "#墨韵文学好书分享#" + "我正在用墨韵文学阅读软件看一本好书《" + bookName
								+ "》,觉得不错，与大家一起分享。" + PAGE_INFO_URL + bookId + "&fromurl=android";
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "墨韵文学分享");
						sendIntent.putExtra(Intent.EXTRA_TEXT, bookText);
						activity.startActivity(Intent.createChooser(sendIntent,
								activity.getTitle()));
					} else {
						// Author share text reads «book», a new line, the author, then "——来自" and
						// the app name.
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
						sendIntent.putExtra(Intent.EXTRA_TEXT, "《"
								+ bookName
								+ "》\n  "
								+ author
								+ "——来自"
								+ activity.getResources()
										.getString(R.string.app_name));
						activity.startActivity(Intent.createChooser(sendIntent,
								activity.getTitle()));
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		/**
		 * Page share: the picture with the selected text to a platform, or to the system chooser
		 * from position 5 on.
		 */
		private void sharePage(int which) {
			// Positions below 5 send the bitmap with the selected text to the platform; every
			// other position, including the blank cells, opens the chooser.
			try {
				if (which < 5) {
					new ShareAction(activity).withText(description)
							.withMedia(new UMImage(activity, pageBitmap))
							.setPlatform(platforms.get(which).mPlatform)
							.setCallback(shareListener).share();
					return;
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				// If the image cannot be saved, the chooser still opens with text only, typed as
				// text/plain.
				Uri pageUri = savePageImage();
				if (pageUri != null) {
					sendIntent.setType("image/png");
					sendIntent.putExtra(Intent.EXTRA_STREAM, pageUri);
					// The receiving app needs this grant to read the provider URI.
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					sendIntent.setType("text/plain");
				}
				activity.startActivity(Intent.createChooser(sendIntent, activity.getTitle()));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		/**
		 * Writes the page picture into the download folder, which the app's file provider serves;
		 * null when it cannot be written.
		 */
		private Uri savePageImage() {
			FileOutputStream out = null;
			try {
				File dir = new File(UrlConstants.DOWNLOAD_DIR);
				dir.mkdirs();
				// A fixed name, so each page share overwrites the previous file.
				File file = new File(dir, "share_page.png");
				out = new FileOutputStream(file);
				// PNG is lossless, so the quality value of 100 is ignored.
				pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				// The authority, package name plus ".provider", must match a provider the app
				// declares, or this throws and null is returned.
				return FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on both the return and the error path, so the stream is always closed.
				if (out != null) {
					try {
						out.close();
					} catch (Exception ignored) {
					}
				}
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			Logger.debug(LOG_CONFIG, "onItemClick-----position: " + position);
			// A page share takes priority over every book-id check.
			if (pageBitmap != null) {
				sharePage(position);
				return;
			}
			// A known book with no author: the loading view is shown and ShareLoadCallback
			// receives this listener and the tapped position, so it can finish the share once the
			// book list arrives.
			if (!"-1".equals(bookId) && null == author) {
				showShareLoading();
				WebWrapper.getBookList(
						new WebWrapper.GetBookListReq(ShareDialog.this.bookId, UserSession
								.getUserId(activity)), new ShareLoadCallback(this,
								position));
			} else if (null != author) {
				// Uses the dialog's bookId, not this listener's normalised copy, to build the
				// cover and page links.
				imageUrl = NetworkUtil.getBookCoverUrl(ShareDialog.this.bookId);
				shareUrl = PAGE_INFO_URL + ShareDialog.this.bookId + "&fromurl=android";
				// Example: book "Name" with author "Author" gives "Name：Author"; any <br>, <br/>
				// or <br /> in it then becomes a new line.
				content = bookName + "：" + author;
				content = content.replaceAll("<br>", "\n").replaceAll("<br/>", "\n")
						.replaceAll("<br />", "\n");
				share(position, content, imageUrl, shareUrl);
			} else {
				// No book id and no author: the share falls back to the app's icon, app-store link
				// and name.
				imageUrl = "http://images.novelsite.example/pic/2014/app_ico_80.png";
				shareUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.nornenex";
				content = "墨韵文学";
				share(position, content, imageUrl, shareUrl);
			}
		}
	}

}
