/*
 * Lets the user browse device folders and pick txt, epub and umd files to add to the book shelf. A
 * stack of path segments names the current folder: opening a folder pushes a segment, going up
 * pops one, and each move saves the path to preferences so the next visit reopens there.
 * loadFileList fills one list with folders first and eligible files after, and refreshList resets
 * the adapter's checked map, which is keyed by file index (row position minus folderCount). Saving
 * runs on a worker thread that marks each chosen path in the "LocalBook" preferences and inserts
 * the books; the saveToShelfMsg message, handled in onHandleMessage, then returns the imported
 * paths as the activity result.
 */
package com.nornenex.bookshelf.local;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.base.XXSYActvityBase;
import com.nornenex.app.webservice.Entity.Book;
import com.nornenex.app.webservice.Entity.FileItem;
import com.nornenex.theme.SkinStorage;
import com.nornenex.util.FormatUtil;
import com.nornenex.account.FileUtils;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class XXSYDirLocalBookActivity extends XXSYActvityBase implements
		android.widget.AdapterView.OnItemClickListener {

	/**
	 * Segments of the current folder, root first; getCurrentPath joins them with "/" and the first
	 * segment carries the leading slash.
	 */
	private Stack<String> pathStack = new Stack<String>();
	/**
	 * Rows of the list: positions below folderCount are folders and the rest are files, because
	 * folders are inserted at the front while loading.
	 */
	private ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
	/**
	 * Filled by the save thread and passed to mDBHelper.insertBooks; cleared at the start of each
	 * save.
	 */
	private ArrayList<Book> books = new ArrayList<Book>();
	/**
	 * Paths marked as imported by the latest save, returned to the caller under
	 * "dirImportedPaths".
	 */
	private ArrayList<String> importedPaths = new ArrayList<String>();

	private SharedPreferences localBookPrefs;
	private SharedPreferences prePathPrefs;
	private RelativeLayout headerLayout;

	private ImageView backButton;
	private TextView upLevelButton;
	private TextView infoText;
	private TextView selectAllButton;
	private TextView cancelAllButton;
	private LinearLayout bottomBar;
	private TextView saveToShelfButton;
	private ListView fileListView;
	private FileListAdapter fileListAdapter;

	private int folderCount;
	/**
	 * Number of file rows already on the shelf in the current folder; used with folderCount to
	 * tell whether every selectable file is checked.
	 */
	private int importedCount;

	static private final Logger.LogConfig logConfig = new Logger.LogConfig() {

		@Override
		public String tag() {
			return XXSYDirLocalBookActivity.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};
	
	// Message sent once the selected files have been saved to the shelf
	private static final int saveToShelfMsg = android.R.style.Animation_Activity;

	@Override
	protected View getContentView() {
		return View.inflate(mContext, R.layout.localbook_layout, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are looked up before bindListeners and initData run, because initData writes the
		// path into infoText and attaches fileListAdapter to the list.
		super.onCreate(savedInstanceState);
		backButton = (ImageView) findViewById(R.id.local_book_backbtn);
		infoText = (TextView) findViewById(R.id.info);
		upLevelButton = (TextView) findViewById(R.id.local_book_uplevel);
		bottomBar = (LinearLayout) findViewById(R.id.local_book_bottom);
		saveToShelfButton = (TextView) findViewById(R.id.save_to_shelf);
		selectAllButton = (TextView) findViewById(R.id.selectall);
		cancelAllButton = (TextView) findViewById(R.id.cancelall);
		fileListView = (ListView) findViewById(R.id.file_list);
		fileListAdapter = new FileListAdapter();
		headerLayout = (RelativeLayout) findViewById(R.id.dir_phone_head);
		if (SkinStorage.getInstance(getApplicationContext()).isSkinEnabled()) {
			updateHeaderSkin(headerLayout);
		}
		bindListeners();
		initData();
	}
	
	@Override
	public boolean onHandleMessage(Message msg) {
		switch (msg.what) {
		
		// Runs once the save thread has flagged the saved FileItems and written the database.
		case saveToShelfMsg:
			Logger.log(logConfig, "onHandleMessage: SAVE_TO_SHELF");
			Intent intent = new Intent();
			intent.putStringArrayListExtra("dirImportedPaths", importedPaths);
			setResult(RESULT_OK, intent);
			setBottomBarVisible(false);
			// Re-enables the button that saveToShelf disabled, so a second save cannot start while
			// one is running.
			saveToShelfButton.setEnabled(true);
			// Recounted here because the worker set isImported on the same FileItem objects this
			// list holds (the ArrayList copy in saveToShelf shares its elements).
			// notifyDataSetChanged then redraws those rows with the imported label instead of a
			// checkbox.
			importedCount = 0;
			for (FileItem fileItem : fileItems) {
				if (fileItem.isImported) {
					importedCount++;
				}
			}
			fileListAdapter.notifyDataSetChanged();
			return true;
		}
		return super.onHandleMessage(msg);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {

		case R.id.local_book_backbtn:
			Logger.log(logConfig, "back clicked.");
			onBackPressed();
			break;

		case R.id.local_book_uplevel:
			Logger.log(logConfig, "last path.");
			// A single remaining segment is the root, so the stack is never emptied and a toast is
			// shown instead.
			if (pathStack.size() > 1) {
				setBottomBarVisible(false);
				pathStack.pop();
				savePrePath(getCurrentPath());
				loadFileList();
				refreshList();
			}
			else {
				ToastUtil.show(R.string.local_dir_root);
			}
			break;

		case R.id.save_to_shelf:
			Logger.log(logConfig, "sava2shelf");
			saveToShelf();
			break;

		case R.id.selectall:
			Logger.log(logConfig, "select all.");
			setSelectAllVisible(true);
			// All selectable files are the rows left after folders and already imported files,
			// e.g. 7 rows with 2 folders and 1 imported gives 4.
			int checkCount = fileListAdapter.getCount() - folderCount
					- importedCount;
			saveToShelfButton.setText(String.format(
					getString(R.string.local_scan_save_shelf), checkCount));
			for (int i = folderCount; i < fileListAdapter.getCount(); i++) {
				if (!fileItems.get(i).isImported) {
					// Checked-state keys are file indexes, so row i maps to key i - folderCount.
					if (!fileListAdapter.getCheckedStates().get(i - folderCount)) {
						fileListAdapter.setChecked(i - folderCount, true);
					}
				}
			}
			fileListAdapter.notifyDataSetChanged();
			break;

		case R.id.cancelall:
			Logger.log(logConfig, "cancel all.");
			// The label is reset to 0 selected before every non-imported file is unchecked.
			saveToShelfButton.setText(String.format(
					getString(R.string.local_scan_save_shelf), 0));
			setSelectAllVisible(false);
			setBottomBarVisible(false);
			for (int i = folderCount; i < fileListAdapter.getCount(); i++) {
				if (!fileItems.get(i).isImported) {
					if (fileListAdapter.getCheckedStates().get(i - folderCount)) {
						fileListAdapter.setChecked(i - folderCount, false);
					}
				}
			}
			fileListAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Logger.log(logConfig, "onItemClick:" + position + "; mFolderCount:"
				+ folderCount);
		// Folder rows open the folder; the stack, the saved path, the list and the checked map are
		// all rebuilt.
		if (position < folderCount) {
			setBottomBarVisible(false);
			pathStack.push(fileItems.get(position).fileName);
			savePrePath(getCurrentPath());
			loadFileList();
			refreshList();
		} else {
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			// Imported rows show no checkbox and cannot be toggled.
			if (fileItems.get(position).isImported) {
				return;
			}
			holder.checkBox.toggle();
			fileListAdapter.setChecked(position - folderCount, holder.checkBox.isChecked());
			// The total is recounted from the checked map on each tap instead of being kept as a
			// running count.
			int checkCount = 0;
			for (int i = folderCount, j = fileItems.size(); i < j; i++) {
				if (!fileItems.get(i).isImported) {
					if (fileListAdapter.getCheckedStates().get(i - folderCount)) {
						checkCount++;
					}
				}
			}
			if (checkCount > 0) {
				saveToShelfButton
						.setText(String
								.format(getString(R.string.local_scan_save_shelf),
										checkCount));
				if (bottomBar.getVisibility() == View.GONE) {
					setBottomBarVisible(true);
				}
				// When imported, checked and folder rows add up to all rows, every selectable file
				// is checked and the button switches to cancel all, e.g. 2 folders + 1 imported +
				// 4 checked = 7 rows.
				if (importedCount + checkCount + folderCount == fileItems.size()) {
					setSelectAllVisible(true);
				} else {
					setSelectAllVisible(false);
				}
			} else {
				if (bottomBar.getVisibility() == View.VISIBLE) {
					setBottomBarVisible(false);
				}
			}
		}
	}

	private void bindListeners() {
		backButton.setOnClickListener(this);
		upLevelButton.setOnClickListener(this);
		saveToShelfButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		cancelAllButton.setOnClickListener(this);
		fileListView.setOnItemClickListener(this);
	}

	private void initData() {
		localBookPrefs = getSharedPreferences("LocalBook", Context.MODE_PRIVATE);
		prePathPrefs = getSharedPreferences("prefercelocalbookprepath",
				Context.MODE_PRIVATE);
		restorePathStack();
		loadFileList();
		refreshList();
	}

	private void saveToShelf() {
		books.clear();
		importedPaths.clear();
		final XXSYDirLocalBookActivity activity = this;
		// The checked map, the list and folderCount are captured before the thread starts, so it
		// reads a fixed selection even if the user opens another folder meanwhile.
		final HashMap<Integer, Boolean> states = new HashMap<Integer, Boolean>(
				fileListAdapter.getCheckedStates());
		final ArrayList<FileItem> items = new ArrayList<FileItem>(fileItems);
		final int folders = folderCount;
		// Disabled until onHandleMessage handles the finished save.
		saveToShelfButton.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = localBookPrefs.edit();
				// Key i is the file index, so the matching row is at folders + i.
				for (int i = 0; i < states.size(); i++) {
					FileItem item = items.get(folders + i);
					if (!item.isImported && states.get(i)) {
						item.isImported = true;
						// Keyed by the file path, which isImported checks the next time
						// loadFileList runs, so the file then shows as imported.
						editor.putBoolean(item.filePath, true);
						Book book = new Book();
						book.Title = item.fileName;
						book.expandedName = item.fileType;
						book.bookPath = item.filePath;
						// Words holds the file length in bytes as text; InsertTime is the current
						// time in milliseconds.
						book.Words = "" + item.fileLength;
						book.isImported = 1;
						book.progress = -1;
						book.InsertTime="" + System.currentTimeMillis();
						book.lastModifiedTime = item.fileDate;
						books.add(book);
						importedPaths.add(item.filePath);
					}
				}
				// commit writes synchronously, so the flags are stored before the books are
				// inserted and the message is sent.
				editor.commit();
				mDBHelper.insertBooks(books);
				activity.sendMsg(saveToShelfMsg, null);
			}
		}).start();
	}

	private void setBottomBarVisible(boolean visible) {
		if (visible) {
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.GONE);
			// Hiding the bar also resets the save label to 0 selected.
			saveToShelfButton
					.setText(String.format(
							getString(R.string.local_scan_save_shelf), 0));
		}
	}

	/**
	 * true means everything is selected, so cancel all is shown in place of select all.
	 */
	private void setSelectAllVisible(boolean visible) {
		if (visible) {
			selectAllButton.setVisibility(View.GONE);
			cancelAllButton.setVisibility(View.VISIBLE);
		} else {
			selectAllButton.setVisibility(View.VISIBLE);
			cancelAllButton.setVisibility(View.GONE);
		}
	}

	// Rebuilds the path stack from the last saved directory, the storage root by default
	private void restorePathStack() {
		String prePath = prePathPrefs.getString("prepath", "");
		// An empty value means no folder has been saved yet, so browsing starts at the storage
		// root the device scan walks (the user's files), e.g. "/mnt/sdcard".
		if ("".equals(prePath) || prePath == null) {
			prePath = FileUtils.getScanRoot()[0];
		}
		String[] paths = prePath.split("/");
		if (paths.length < 1) {
			return;
		}
		for (int i = 0; i < paths.length; i++) {
			if (paths[i] != null && !"".equals(paths[i])) {
				// Only the first segment gets a leading slash, so the rebuilt path is absolute,
				// e.g. "/mnt/".
				if (pathStack.isEmpty()) {
					pathStack.push("/" + paths[i]);
				} else {
					pathStack.push(paths[i]);
				}
			}
		}
	}

	// Lists non-empty readable folders first, then txt/epub/umd files larger than 1 KB
	private void loadFileList() {
		// Counters are reset here because each load rebuilds the list; listFiles returns null for
		// a path that is unreadable or not a folder, which leaves the list empty.
		folderCount = 0;
		importedCount = 0;
		fileItems.clear();
		File[] files = new File(getCurrentPath()).listFiles();
		if (files != null && files.length >= 1) {
			for (File file : files) {
				if (file.isDirectory() && file.canRead()) {
					int folderChildNum = 0;
					// Folders with no children are left out, and child entries of any kind count,
					// e.g. a folder holding only one hidden file is still listed.
					if (file.listFiles() != null) {
						folderChildNum = file.listFiles().length;
					}
					if (folderChildNum >= 1) {
						FileItem folderItem = new FileItem();
						folderItem.fileName = file.getName();
						folderItem.childNum = folderChildNum;
						folderItem.isDirectory = true;
						folderCount++;
						// Inserting at index 0 keeps all folders ahead of the files, though in
						// reverse order of listFiles.
						fileItems.add(0, folderItem);
					}
				} else {
					// The extension is lowercased, so "Novel.TXT" is accepted as txt; names
					// starting with a dot are skipped.
					String fileType = getFileExtension(file.getName())
							.toLowerCase();
					if (file.getName().startsWith(".")) {
						continue;
					}
					if (!(fileType.equals("txt") || fileType.equals("epub")
							|| fileType.equals("umd"))) {
						continue;
					}
					// Only files strictly larger than 1024 bytes are listed, so a 1024-byte file
					// is left out.
					if (file.length() > 1024) {
						FileItem fileItem = new FileItem();
						fileItem.fileName = file.getName();
						fileItem.fileType = fileType;
						fileItem.fileLength = file.length();
						fileItem.fileDate = file.lastModified();
						fileItem.filePath = file.getPath();
						fileItem.isDirectory = false;
						if (isImported(file)) {
							fileItem.isImported = true;
							importedCount++;
						}
						fileItems.add(fileItem);
					}
				}
			}
		}
	}

	private void refreshList() {
		// One false entry per file row, so changing folders clears any selection.
		fileListAdapter.initCheckedStates(fileItems.size() - folderCount);
		fileListView.setAdapter(fileListAdapter);
		fileListAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the path with a trailing slash, e.g. ["/mnt", "sdcard"] gives "/mnt/sdcard/", and
	 * shows it in infoText as a side effect. A first segment of "/" would produce "//", which is
	 * folded to "/".
	 */
	private String getCurrentPath() {
		String currenPath = "";
		Iterator<String> pathIterator = pathStack.iterator();
		while (pathIterator.hasNext()) {
			currenPath = currenPath
					+ (pathIterator.next() + "/");
			if ("//".equals(currenPath)) {
				currenPath = "/";
			}
		}
		currenPath = currenPath.substring(0, currenPath.length());
		infoText.setText(currenPath);
		return currenPath;
	}

	/**
	 * Returns the text after the last dot, e.g. "a.b.epub" gives "epub", or "" when there is no
	 * dot.
	 */
	private String getFileExtension(String f) {
		String ext = "";
		int i = f.lastIndexOf(".");
		if (i >= 0) {
			ext = f.substring(i + 1);
		}
		return ext;
	}

	/**
	 * Reads the flag that saveToShelf writes under the file's path; it defaults to false.
	 */
	private boolean isImported(File file) {
		if (localBookPrefs.getBoolean(file.getPath(), false)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The stored value keeps its trailing slash; restorePathStack drops the empty segment it
	 * leaves when splitting.
	 */
	private void savePrePath(String path) {
		SharedPreferences.Editor editor = prePathPrefs.edit();
		editor.putString("prepath", path);
		editor.commit();
	}

	private class FileListAdapter extends BaseAdapter {

		private static final int TYPE_FOLDER = 0;
		private static final int TYPE_FILE = 1;
		// Checked state of each file row, keyed by position minus the folder count
		private HashMap<Integer, Boolean> checkedStates;

		public FileListAdapter() {

		}

		/**
		 * The map that all callers read and write directly; keys run from 0 to the file count
		 * minus one.
		 */
		public HashMap<Integer, Boolean> getCheckedStates() {
			return checkedStates;
		}

		public void initCheckedStates(int count) {
			if (checkedStates == null) {
				checkedStates = new HashMap<Integer, Boolean>();
			} else {
				checkedStates.clear();
			}
			for (int i = 0; i < count; i++) {
				checkedStates.put(i, false);
			}
		}

		public void setChecked(int position, boolean state) {
			checkedStates.put(position, state);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (position < folderCount) {
				return TYPE_FOLDER;
			} else {
				return TYPE_FILE;
			}
		}

		@Override
		public int getCount() {
			return fileItems.size();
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
			ItemViewHolder holder;
			// Each holder only sets the views of its own row type; the other fields stay null.
			if (convertView == null) {
				holder = new ItemViewHolder();
				if (getItemViewType(position) == TYPE_FOLDER) {
					view = getLayoutInflater().inflate(
							R.layout.localbook_folder_list_item, null);
					holder.folderName = (TextView) view
							.findViewById(R.id.folder_name);
					holder.folderChildren = (TextView) view
							.findViewById(R.id.folder_children);
				} else {
					view = getLayoutInflater().inflate(
							R.layout.localbook_list_item, null);
					holder.header = (TextView) view.findViewById(R.id.header);
					holder.fileIcon = (ImageView) view
							.findViewById(R.id.fileicon);
					holder.fileName = (TextView) view
							.findViewById(R.id.filename);
					holder.fileDate = (TextView) view
							.findViewById(R.id.filedate);
					holder.fileSize = (TextView) view
							.findViewById(R.id.filesize);
					holder.checkBox = (CheckBox) view
							.findViewById(R.id.file_checkBox);
					holder.importedLabel = (TextView) view
							.findViewById(R.id.file_imported);
				}
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ItemViewHolder) view.getTag();
			}

			FileItem data = fileItems.get(position);
			if (getItemViewType(position) == TYPE_FOLDER) {
				holder.folderName.setText(data.fileName);
				String subString = String.format(
						getString(R.string.local_folder_child_count),
						data.childNum);
				holder.folderChildren.setText(subString);
			} else {
				holder.header.setVisibility(View.GONE);
				holder.checkBox
						.setChecked(checkedStates.get(position - folderCount));
				holder.fileName.setText(FormatUtil.ellipsizeName(data.fileName));
				holder.fileDate.setText(NetworkUtil.formatDate(
						(int) (data.fileDate / 1000), "yyyy-MM-dd"));
				holder.fileSize.setText(FileUtils
						.formatFileSize(data.fileLength));
				if (data.isImported) {
					holder.importedLabel.setVisibility(View.VISIBLE);
					holder.checkBox.setVisibility(View.GONE);
				} else {
					holder.importedLabel.setVisibility(View.GONE);
					holder.checkBox.setVisibility(View.VISIBLE);
				}
				if ("epub".equals(data.fileType)) {
					holder.fileIcon.setImageResource(R.drawable.local_epub);
				} else if ("umd".equals(data.fileType)) {
					holder.fileIcon.setImageResource(R.drawable.local_umd);
				} else {
					// Any type other than epub or umd, which here means txt, gets the txt icon.
					holder.fileIcon.setImageResource(R.drawable.local_txt);
				}
			}
			return view;
		}
	}

	/**
	 * Shared by both row layouts; the header, folder and file views are set depending on which
	 * layout was inflated.
	 */
	public class ItemViewHolder {
		public TextView header;

		public TextView folderName;
		public TextView folderChildren;

		public ImageView fileIcon;
		public TextView fileName;
		public TextView fileDate;
		public TextView fileSize;
		public TextView importedLabel;
		public CheckBox checkBox;
	}
}
