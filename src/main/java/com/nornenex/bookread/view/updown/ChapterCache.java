/*
 * Keeps chapter metadata and laid-out paginators for the up-down reading list, and builds the runs
 * of lines that fill the screen above or below a given line. Chapter infos are stored by index in
 * a sparse array that only clear empties. Paginators live in an access-ordered map capped at
 * three, so only the most recently used chapters stay laid out. cacheChapter fills both maps;
 * getGroup and getOrLoadGroup rebuild an evicted paginator on demand and lay out again one that
 * markAllStale flagged. A source must be set through setSource before loadChapter is called,
 * because paginators are built from it.
 */
package com.nornenex.bookread.view.updown;

import android.util.Log;
import android.util.SparseArray;

import com.nornenex.bookread.page.ChapterInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChapterCache {
    /**
     * Paginators keyed by chapter index; the map built in the constructor holds at most three and
     * evicts the least recently used.
     */
    private LinkedHashMap<Integer, ChapterPaginator> pageGroups;
    /**
     * Chapter infos by index; unlike paginators they are never evicted, so getGroup can rebuild an
     * evicted paginator from them.
     */
    private SparseArray<ChapterInfo> chapterInfos = new SparseArray<>();
    private ReadPresenter source;

    public ChapterCache() {
        // The true flag puts the map in access order, so each get or put moves that chapter to the
        // end and the eldest entry is the least recently touched. Example: with chapters 4, 5 and
        // 6 cached, reading 4 and then caching 7 evicts 5, because removeEldestEntry then sees a
        // size of 4.
        pageGroups = new LinkedHashMap<Integer, ChapterPaginator>(3, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, ChapterPaginator> eldest) {
                return this.size() > 3;
            }
        };
    }

    public void setSource(ReadPresenter source) {
        this.source = source;
    }

    public int getChapterCount() {
        // Reports zero chapters while no source is set, which keeps the list empty.
        return source != null ? source.getChapterCount() : 0;
    }

    public void loadChapter(int position) {
        if (position < 0 || position >= source.getChapterCount()) {
            return;
        }

        // A stored info is reused; the source is asked only for a chapter not seen before.
        ChapterInfo cataLogInfo = chapterInfos.get(position);
        if (cataLogInfo == null) {
            cataLogInfo = source.getChapterAt(position);
        }

        cacheChapter(cataLogInfo);
    }

    public void cacheChapter(ChapterInfo cataLogInfo) {
        Log.w("UpDownCache", "cache00000000000000---------------->cataLogInfo: " + cataLogInfo.getTitle());
        // Both maps are updated together under the lock of this cache instance.
        synchronized (this) {
            try {
                if (cataLogInfo != null) {
                    // The first info stored for an index stays; a later one with the same index
                    // does not replace it.
                    if (chapterInfos.get(cataLogInfo.getIndex()) == null) {
                        chapterInfos.put(cataLogInfo.getIndex(), cataLogInfo);
                    }

                    // A paginator is built only when none is cached for this index, and adding it
                    // may evict one of the other three.
                    if (!pageGroups.containsKey(cataLogInfo.getIndex())) {
                        ChapterPaginator group = new ChapterPaginator(source, cataLogInfo);
                        pageGroups.put(cataLogInfo.getIndex(), group);
                    }


                }
            } catch (Throwable t) {
                // A failure is printed and swallowed, which leaves the chapter without a
                // paginator, so lookups for it return null.
                t.printStackTrace();
            }
        }
    }

    /**
     * This only sets a flag. A group is laid out again lazily in getOrLoadGroup, and only when its
     * chapter's text is stored (load status 1).
     */
    public void markAllStale() {
        for (Map.Entry<Integer, ChapterPaginator> entry : pageGroups.entrySet()) {
            // contentExhausted serves as the stale mark that getOrLoadGroup checks.
            entry.getValue().contentExhausted = true;
        }
    }

    public void clear() {
        pageGroups.clear();
        chapterInfos.clear();
    }

    public TextPage getPage(int groupPos, int childPos) {
        ChapterPaginator group = getGroup(groupPos);
        if (group != null) {
            // childPos is the line's index within the chapter's paginator.
            return group.getLine(childPos);
        }
        return null;
    }

    public ChapterInfo getChapterInfo(int groupPos) {
        return chapterInfos.get(groupPos);
    }

    public int getPageAtOffset(int group, float offset) {
        ChapterPaginator points = getGroup(group);
        return points != null ? points.findLineIndex(offset) : 0;
    }

    public ChapterPaginator getGroup(int groupPos) {
        // Looks only in the stored infos, so a chapter that never went through cacheChapter yields
        // null here.
        return getOrLoadGroup(chapterInfos.get(groupPos));
    }

    public ChapterPaginator getOrLoadGroup(ChapterInfo cataLogInfo) {
        if (cataLogInfo == null) {
            return null;
        }

        // This lookup also moves the chapter to the most recent end of the LRU order.
        ChapterPaginator group = pageGroups.get(cataLogInfo.getIndex());
        if (group == null) {
            try {
                Log.e("UpDownCache", "getGroup111111111111---------------->group: " + group + ", " + cataLogInfo.getTitle());
                cacheChapter(cataLogInfo);
                // Read again after caching; it stays null if building the paginator failed.
                group = pageGroups.get(cataLogInfo.getIndex());

            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (group.contentExhausted && group.getProgress().getLoadStatus() == 1) {
            // a stale group whose chapter is stored is laid out again
            group.layoutContent();
            Log.i("UpDownCache", "getGroup3333333333---------------->");
        }

        return group;
    }

    public List<TextPage> getPagesBefore(TextPage current) {
        List<TextPage> pages = new ArrayList<>();
        // Lines are collected upward from the one before current, and current itself is not
        // included.
        ChapterPaginator points = getGroup(current.getChapter().getIndex());

        int currentOffset = ReadLayoutConfig.getInstance().contentHeight;
        TextPage p = current;
        for (int i = current.lineGap - 1; i >= 0; i--) {
            p = points.getLine(i);
            currentOffset = currentOffset - p.lineHeight;
            p.setPaddingTop(currentOffset);
            if (p.isOverflowing()) {
                break;
            } else {
                pages.add(p);
            }
        }

        // The previous chapter is entered only when this chapter's lines ran out without
        // overflowing or nothing was collected; if the loop never ran, p is still current.
        if (!p.isOverflowing() || pages.size() == 0) {
            ChapterPaginator group = getGroup(p.getChapter().getIndex() - 1);
            if (group != null) {
                int lineCount = group.getLineCount();
                // Walks the previous chapter from its last line upward and carries on the same
                // running offset.
                for (int i = lineCount; --i >= 0; ) {
                    TextPage line = group.getLine(i);
                    currentOffset = currentOffset - line.lineHeight;
                    line.setPaddingTop(currentOffset);
                    if (line.isOverflowing()) {
                        break;
                    } else {
                        pages.add(line);
                    }
                }
            }
        }

        // Lines were gathered bottom to top, so reversing returns them in reading order.
        Collections.reverse(pages);
        return pages;
    }

    public List<TextPage> getPagesAfter(TextPage current, boolean includeSelf) {
        List<TextPage> pages = new ArrayList<>();
        if (current == null) {
            return pages;
        }

        ChapterPaginator points = getGroup(current.getChapter().getIndex());

        int currentOffset = 0;
        TextPage p = current;
        // includeSelf decides whether the walk starts at current's own line or at the one after
        // it.
        int startLine = includeSelf ? current.lineGap : current.lineGap + 1;
        for (int i = startLine; i < points.getLineCount(); i++) {
            p = points.getLine(i);
            // Padding is set before the height is added, so the first line sits at 0 and a
            // following 40-high line at 40.
            p.setPaddingTop(currentOffset);
            currentOffset += p.lineHeight;
            // The walk stops at the first line past the page; lines that only overflow are
            // skipped, but the walk goes on.
            if (p.isBeyondPage()) {
                break;
            } else {
                if (!p.isOverflowing()) {
                    pages.add(p);
                }
            }
        }

        // The next chapter is continued from its first line only when no line past the page was
        // reached or nothing was collected.
        if (!p.isBeyondPage() || pages.size() == 0) {
            ChapterPaginator group = getGroup(p.getChapter().getIndex() + 1);
            if (group != null) {
                for (int i = 0; i < group.getLineCount(); i++) {
                    p = group.getLine(i);
                    p.setPaddingTop(currentOffset);
                    currentOffset += p.lineHeight;
                    if (p.isBeyondPage()) {
                        break;
                    } else {
                        if (!p.isOverflowing()) {
                            pages.add(p);
                        }
                    }
                }
            }
        }

        return pages;
    }
}
