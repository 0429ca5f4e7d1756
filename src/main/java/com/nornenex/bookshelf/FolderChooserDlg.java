/*
 * Builds a folder-picking dialog from a list of folder names. It has an input whose watcher caps
 * names at 8 characters and rejects spaces, a create button that checks the name against the
 * user's stored folders, and a list whose click hands the row to the subclass. The create handler,
 * the adapter and the click handler all share the folders list, so creating a folder shifts the
 * row numbers of later entries.
 */
package com.nornenex.bookshelf;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.webservice.Entity;
import com.nornenex.thirdplatform.share.UmengAnalytics;
import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;
import com.nornenex.view.autolayout.BaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for moving books into a folder. Row 0 is the fixed uncategorised entry, and later rows
 * map to the folder list shifted by one. The chosen row goes to onItemSelected; a folder created
 * here is stored for the current user and listed at row 1.
 */
public abstract class FolderChooserDlg extends BaseDialog {
    final Context context;
    /**
     * The caller's list itself is kept, so names created here also appear in it.
     */
    final ArrayList folders;


    public FolderChooserDlg(Context context, ArrayList<String> folders) {
        super(context);
        this.context = context;
        this.folders = folders;
    }

    /**
     * Called with the chosen row; the dialog then closes.
     */
    public abstract void onItemSelected(int which);

    @Override
    protected View createContentView() {
        return View.inflate(context, R.layout.book_move_dialog, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ListView listView = (ListView) findViewById(R.id.dialog_favorites_category_layout_lv_bookfav);
        final EditText editText = (EditText) findViewById(R.id.new_folder_edit);

        editText.addTextChangedListener(new TextWatcher() {
            // Text as it was before the current edit; restored when an insertion contains a space.
            // beforeTextChanged always runs before onTextChanged, so it is set by the time it is
            // read.
            private String previousText = null;

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                this.previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                int i = s.length();
                // Pasting "abcdefghij" gives length 10, which is cut to "abcdefgh"; setText runs
                // this watcher again, and that pass sees 8 characters and goes on to the space
                // check.
                if (i > 8) {
                    String truncated = text.substring(0, 8);
                    editText.setText(truncated);
                    editText.setSelection(start);
                    ToastUtil.showToast("文件夹名最多8个字");
                    return;
                }
                // Number of characters added. Typing one character into "ab" gives 1, and inserted is
                // that single inserted character. Deletions give zero or less and are not checked.
                int field_length = s.length() - this.previousText.length();
                if (field_length > 0) {
                    // Takes just the inserted span: inserting "cd" at start 2 of "ab" gives text
                    // "abcd" and substring(2, 4), "cd".
                    String inserted = text.substring(start, field_length + start);
                    char[] arrayOfChar = inserted.toCharArray();
                    int j = arrayOfChar.length;
                    // Scans each inserted character and stops at the first space.
                    for (int k = 0; ; k++) {
                        if (k >= j)
                            return;
                        if (arrayOfChar[k] == ' ') {
                            // The whole insertion is undone, not just the space: pasting "a b"
                            // into "xy" restores "xy".
                            editText.setText(this.previousText);
                            editText.setSelection(start);
                            ToastUtil.showToast(R.string.category_space);
                            return;
                        }
                    }
                }
            }
        });


        ((TextView) findViewById(R.id.new_folder_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged on every click, before validation, so rejected names are counted too.
                UmengAnalytics.onEvent(context, "bookshelf_fav_create_folder");
                Entity.User user = UserSession.getUser();
                DatabaseHelper bookCase = AppManager.getWeakHandler();
                // With no signed-in user the lookup is skipped and the empty list makes the
                // duplicate check pass.
                List<Entity.BookFolder> folderList = user != null ? bookCase.queryFolders(user.Id) : new ArrayList<Entity.BookFolder>();
                String newFolderName = editText.getText().toString();
                // Checks run in order: empty name, the name reserved for the fixed row 0, then a
                // duplicate of a stored folder.
                if (TextUtils.isEmpty(newFolderName))
                    ToastUtil.showToast("文件夹名不能为空");
                else if ("未分类".equals(newFolderName))
                    ToastUtil.showToast("分类已存在，请重新命名");
                else {
                    int i;
                    // userId is turned into a string to compare with user.Id; user is non-null
                    // here because the list is empty otherwise.
                    for (i = 0; i < folderList.size(); i++) {
                        if ((newFolderName.equals(folderList.get(i).folderName)) &&
                                (folderList.get(i).userId + "").equals(user.Id)) {
                            break;
                        }
                    }
                    // i stays below size only after a break. With stored folders "a" and "b", the
                    // name "b" stops at i = 1 and is rejected, while "c" ends at i = 2 and passes.
                    if (i <= folderList.size() - 1) {
                        ToastUtil.showToast(R.string.menu_rename_floder_exist);
                        return;
                    }
                    Logger.log(XXSYBookShelfFragment.getLogTag(), "newFolderName:" + newFolderName);
                    Entity.BookFolder localBookFolder = new Entity.BookFolder();
                    localBookFolder.childCount = 0;
                    localBookFolder.folderName = newFolderName;
                    // Without a user the folder is stored with no owner fields.
                    if (user != null) {
                        localBookFolder.userId = user.Id;
                        localBookFolder.userName = user.Name;
                    }
                    // Inserted at index 1, just after the fixed row 0, so every older folder moves
                    // down one row.
                    folders.add(1, newFolderName);
                    bookCase.insertFolder(localBookFolder);
                    // A new adapter is set so the list shows the inserted name.
                    listView.setAdapter(new ArrayAdapter(context, R.layout.dialog_list_singltext, folders));
                    // Clearing the input shortens the text, so the watcher's space check does not
                    // run.
                    editText.setText("");
                    ToastUtil.showToast("恭喜，新文件夹创建成功！");
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes folders directly, row 0 included.
                Logger.log(XXSYBookShelfFragment.getLogTag(), "Destination Folder:" + folders.get(position));
                onItemSelected(position);
                // The subclass handles the row before the dialog closes.
                cancel();
            }
        });
        // Initial adapter over the shared list; the create handler replaces it after each new
        // folder.
        listView.setAdapter(new ArrayAdapter(context, R.layout.dialog_list_singltext, this.folders));
    }
}
