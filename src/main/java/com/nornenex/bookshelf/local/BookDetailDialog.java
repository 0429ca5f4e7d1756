/*
 * Shows a dialog with the details of a local book: a cover image chosen by file format, the title
 * shown twice, and lines for author, size, type and path. Each of the three constructors takes a
 * different book type, inflates the layout, looks up its views, copies that object's fields into
 * them, and shows the dialog right away. The three bind methods run the same steps and differ only
 * in where they read each field, so a change to one usually has to be made in all three.
 */
package com.nornenex.bookshelf.local;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.account.NetworkUtil;
import com.nornenex.account.Logger;
import com.nornenex.account.R;
import com.nornenex.app.base.BaseDialog;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookread.page.BookInfo;
import com.nornenex.bookread.page.ReadParams;

/***
 * 本地图书详情
 * 
 */
public class BookDetailDialog extends BaseDialog {

    /**
     * These views are found by initViews() and written by the bind methods; contentView and
     * activity are inherited from BaseDialog.
     */
    private TextView coverNameView, nameView, authorView, sizeView, typeView,
            pathView;

    private ImageView coverView;

    protected static final Logger.LogConfig logTag = new Logger.LogConfig() {

        @Override
        public String tag() {
            return BookDetailDialog.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    /**
     * initViews() must run before binding, because binding writes into the views it finds. show()
     * comes last, so the dialog opens already filled.
     */
    public BookDetailDialog(Activity activity, Entity.Book book) {
        super(activity);
        Logger.log(logTag, "LocalBookDetailDialog---constructor---Book--");
        initViews();
        bindBook(book);
        show();
    }

    public BookDetailDialog(Activity activity, BookInfo localBookInfo) {
        super(activity);
        Logger.log(logTag, "LocalBookDetailDialog---constructor---BookInfo--");
        initViews();
        bindBookInfo(localBookInfo);
        show();
    }

    public BookDetailDialog(Activity activity, ReadParams bookInfo) {
        super(activity);
        Logger.log(logTag, "LocalBookDetailDialog---constructor---LocalBookInfo---");
        initViews();
        bindLocalBook(bookInfo);
        show();
    }

    private void initViews() {
        contentView = View.inflate(activity, R.layout.local_book_detail, null);
        coverView = (ImageView) contentView
                .findViewById(R.id.local_book_detail_bookcover);
        coverNameView = (TextView) contentView
                .findViewById(R.id.local_book_detail_cover_bookname);
        nameView = (TextView) contentView.findViewById(R.id.local_book_detail_bookname);
        authorView = (TextView) contentView.findViewById(R.id.local_book_detail_author);
        sizeView = (TextView) contentView.findViewById(R.id.local_book_detail_size);
        typeView = (TextView) contentView.findViewById(R.id.local_book_detail_type);
        pathView = (TextView) contentView.findViewById(R.id.local_book_detail_path);
    }

    /**
     * A null argument returns at once, leaving the freshly inflated views with their layout
     * defaults.
     */
    private void bindLocalBook(ReadParams info) {
        if (info == null) {
            return;
        }

        // Every value is computed before any view is written, so an exception while computing
        // leaves all views untouched. Both Exception and Error are swallowed, so such a failure
        // shows only as an unfilled dialog.
        try {
            String format = info.getFormat();
            String title = NetworkUtil.formatTitle(info.getTitle());
            String author = info.getAuthor();
            String size = info.getSize();
            // The type line is built straight from the format, without the placeholder used for
            // the other empty fields.
            String type = activity.getString(R.string.local_book_type, format);
            String path = info.getPath();
            // A null or empty title, author, size or path falls back to the same placeholder text
            // before being put into its format string.
            if (title == null || title.length() <= 0) {
                title = "未知";
            }
            if (author == null || author.length() <= 0) {
                author = "未知";
            }
            author = activity.getString(R.string.local_book_author, author);
            // A non-empty size must be a whole number that parses as a long; for example, "2048"
            // becomes 2048 before formatSize. Any other text throws NumberFormatException, which
            // the catch below turns into an unfilled dialog.
            if (size == null || size.length() <= 0) {
                size = "未知";
            } else {
                long l = Long.parseLong(size);
                size = NetworkUtil.formatSize(l);
            }
            size = activity.getString(R.string.local_book_size, size);
            if (path == null || path.length() <= 0) {
                path = "未知";
            }
            path = activity.getString(R.string.local_book_path, path);

            coverNameView.setText(title);
            nameView.setText(title);
            authorView.setText(author);
            sizeView.setText(size);
            typeView.setText(type);
            pathView.setText(path);
            // Format matching is exact and case-sensitive. "txt", "epub" and "umd" each get their
            // own cover, while anything else, including "TXT" or null, falls back to the txt
            // cover.
            if ("txt".equals(format)) {
                coverView.setImageResource(R.drawable.local_txt);
            } else if ("epub".equals(format)) {
                coverView.setImageResource(R.drawable.local_epub);
            } else if ("umd".equals(format)) {
                coverView.setImageResource(R.drawable.local_umd);
            } else {
                coverView.setImageResource(R.drawable.local_txt);
            }
        } catch (Error e) {
        }catch (Exception e) {
        }
    }

    /**
     * Same steps as bindLocalBook, but it reads the public fields of Entity.Book, with
     * expandedName as the format, strLength as the size and bookPath as the path.
     */
    private void bindBook(Entity.Book info) {
        if (info == null) {
            return;
        }

        try {
            String format = info.expandedName;
            String title = NetworkUtil.formatTitle(info.Title);
            String author = info.Author;
            String size = info.strLength;
            String type = activity.getString(R.string.local_book_type, format);
            String path = info.bookPath;
            if (title == null || title.length() <= 0) {
                title = "未知";
            }
            if (author == null || author.length() <= 0) {
                author = "未知";
            }
            author = activity.getString(R.string.local_book_author, author);
            if (size == null || size.length() <= 0) {
                size = "未知";
            } else {
                long l = Long.parseLong(size);
                size = NetworkUtil.formatSize(l);
            }
            size = activity.getString(R.string.local_book_size, size);
            if (path == null || path.length() <= 0) {
                path = "未知";
            }
            path = activity.getString(R.string.local_book_path, path);

            coverNameView.setText(title);
            nameView.setText(title);
            authorView.setText(author);
            sizeView.setText(size);
            typeView.setText(type);
            pathView.setText(path);
            if ("txt".equals(format)) {
                coverView.setImageResource(R.drawable.local_txt);
            } else if ("epub".equals(format)) {
                coverView.setImageResource(R.drawable.local_epub);
            } else if ("umd".equals(format)) {
                coverView.setImageResource(R.drawable.local_umd);
            } else {
                coverView.setImageResource(R.drawable.local_txt);
            }
        } catch (Error e) {
        }catch (Exception e) {
        }
    }

    /**
     * Same steps as bindLocalBook, reading each value through BookInfo's getters.
     */
    private void bindBookInfo(BookInfo info) {
        if (info == null) {
            return;
        }

        try {
            String format = info.getFormat();
            String title = NetworkUtil.formatTitle(info.getTitle());
            String author = info.getAuthor();
            String size = info.getSize();
            String type = activity.getString(R.string.local_book_type, format);
            String path = info.getPath();
            if (title == null || title.length() <= 0) {
                title = "未知";
            }
            if (author == null || author.length() <= 0) {
                author = "未知";
            }
            author = activity.getString(R.string.local_book_author, author);
            if (size == null || size.length() <= 0) {
                size = "未知";
            } else {
                long l = Long.parseLong(size);
                size = NetworkUtil.formatSize(l);
            }
            size = activity.getString(R.string.local_book_size, size);
            if (path == null || path.length() <= 0) {
                path = "未知";
            }
            path = activity.getString(R.string.local_book_path, path);

            coverNameView.setText(title);
            nameView.setText(title);
            authorView.setText(author);
            sizeView.setText(size);
            typeView.setText(type);
            pathView.setText(path);
            if ("txt".equals(format)) {
                coverView.setImageResource(R.drawable.local_txt);
            } else if ("epub".equals(format)) {
                coverView.setImageResource(R.drawable.local_epub);
            } else if ("umd".equals(format)) {
                coverView.setImageResource(R.drawable.local_umd);
            } else {
                coverView.setImageResource(R.drawable.local_txt);
            }
        } catch (Error e) {
        }catch (Exception e) {
        }
    }

}
