/*
 * Draws and edits a text selection over the lines visible in the reading list. setTouchPoint seeds
 * the selection from the list's visible lines, onDraw paints highlight bars and two handles, and
 * onTouchEvent lets the user drag either handle. On release, showMenu works out where the popup
 * toolbar should go and passes that to the PopupCallback. startIndex and endIndex index the shared
 * lines list, while startPoint and endPoint hold an x and a baseline y in the offsetY-shifted
 * space. setTouchPoint must run before a draw or touch does anything, and a callback must be set
 * before the first ACTION_DOWN.
 */
package com.nornenex.bookread.view.updown;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.nornenex.bookread.page.BookInfo;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.thirdplatform.share.ShareDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectionOverlayView extends View {
    /**
     * Handle anchors: x is a position within the line and y is that line's baseline, both in the
     * canvas space shifted by offsetY.
     */
    Point startPoint;
    Point endPoint;
    /**
     * Indexes into lines; updateHandle only scans up to endIndex for the top handle and down to
     * startIndex for the bottom one, so startIndex never passes endIndex.
     */
    int startIndex;
    int endIndex;
    private float handleLength;
    private Paint highlightPaint;
    private Paint handlePaint;
    private float handleRadius;
    private TextPage startLine;
    private TextPage endLine;
    private List<TextPage> lines;
    private Point touchPoint;
    private Rect bottomHandleRect;
    private Rect topHandleRect;
    private int handleOffset;
    /**
     * Which handle the current gesture moves; CLOSE marks a press outside the selection and stops
     * the menu from reopening on release.
     */
    private SelectionOverlayView.DragState dragState;
    private SelectionOverlayView.PopupCallback callback;
    public StringBuilder selectedText;
    private UpDownExpandableListView listView;
    private int touchSlop;
    private int offsetX;
    private int offsetY;

    public SelectionOverlayView(Context context, UpDownExpandableListView listView) {
        super(context);
        this.startPoint = new Point();
        this.endPoint = new Point();
        this.handleLength = (float)DensityUtil.dp(5.0F);
        this.highlightPaint = new Paint();
        this.handlePaint = new Paint();
        this.handleRadius = (float)DensityUtil.dp(5.0F);
        this.touchPoint = new Point();
        this.topHandleRect = new Rect();
        this.bottomHandleRect = new Rect();
        this.handleOffset = DensityUtil.dp(10.0F);
        this.dragState = SelectionOverlayView.DragState.NORMAL;
        this.selectedText = new StringBuilder();

        // offsetY lines drawing up with touches: onDraw translates by it and onTouchEvent
        // subtracts it from the event y.
        offsetX = listView.getLeft() - ReadSettings.getInstance().getSpecialPaddingBottom();
        offsetY = listView.getTop() - ReadSettings.getInstance().getSpecialPaddingTop();
        this.listView  = listView;
        this.handlePaint.setColor(-36352);
        this.handlePaint.setStrokeWidth((float)DensityUtil.dp(1.0F));
        this.highlightPaint.setColor(1429098321);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setILongClickView(SelectionOverlayView.PopupCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.translate(0,offsetY);
        if (lines == null) {
            return;
        }
        // Cached here because onTouchEvent and showMenu read startLine without looking it up
        // again.
        startLine = lines.get(startIndex);
        int spacingHeight = startLine.getSpacingHeight();
        endLine=lines.get(endIndex);
        // On a single line, one bar runs from the start x to the end x, from spacingHeight above
        // the baseline to handleLength below it.
        if(endIndex == startIndex){
            canvas.drawRect((float)startPoint.x, (float)startPoint.y - spacingHeight, (float)(endPoint.x),(float)endPoint.y + handleLength, highlightPaint);
        } else {
            // Across several lines, the first bar runs from the start x out to that line's
            // pageHeight, and the last bar runs from its getHeaderHeight to the end x.
            canvas.drawRect((float)startPoint.x, (float)startPoint.y - spacingHeight, startLine.pageHeight, (float)startPoint.y + handleLength, highlightPaint);
            canvas.drawRect(endLine.getHeaderHeight(), (float)endPoint.y - spacingHeight, (float)(endPoint.x), (float)endPoint.y + handleLength, highlightPaint);
        }
        if(endIndex > startIndex + 1){
            for (int i = startIndex + 1; i < endIndex; i++) {
                TextPage line = lines.get(i);
                canvas.drawRect(line.getHeaderHeight(), (float)line.getBaselineY() - line.getSpacingHeight(), line.pageHeight, (float)line.getBaselineY() + handleLength, highlightPaint);
            }
        }

        // The start knob sits above the top of the first line and the end knob below the last
        // baseline, so the two handles point away from each other.
        canvas.drawCircle(startPoint.x, startPoint.y - spacingHeight - handleRadius, handleRadius, handlePaint);
        canvas.drawLine(startPoint.x, startPoint.y - spacingHeight, startPoint.x, startPoint.y + handleLength, handlePaint);
        canvas.drawCircle(endPoint.x, endPoint.y + handleRadius + handleLength, handleRadius, handlePaint);
        canvas.drawLine(endPoint.x, endPoint.y - spacingHeight, endPoint.x, endPoint.y + handleLength, handlePaint);
        // Touch areas around the start and end handles
        topHandleRect.left = startPoint.x - spacingHeight - handleOffset;
        topHandleRect.top = startPoint.y - handleOffset;
        topHandleRect.right = startPoint.x + spacingHeight + handleOffset;
        topHandleRect.bottom = startPoint.y + spacingHeight + handleOffset;
        // Worked case: startPoint (100,200), spacingHeight 20, handleOffset 10, handleRadius 5
        // gives a rect spanning y 190..230, which moves up 35 to 155..195, around the knob centre
        // at y 175.
        topHandleRect.offset(0, (int)(-handleRadius - spacingHeight - handleOffset));
        bottomHandleRect.left = endPoint.x - spacingHeight - handleOffset;
        bottomHandleRect.top = endPoint.y - spacingHeight - handleOffset;
        bottomHandleRect.right = endPoint.x + spacingHeight + handleOffset;
        bottomHandleRect.bottom = endPoint.y + spacingHeight;
        // The end rect is pushed down by handleRadius to cover the knob drawn below the baseline.
        bottomHandleRect.offset(0, (int)handleRadius);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        // Subtracting offsetY puts the touch in the same space as the translated canvas and the
        // handle rects.
        int y = (int)(event.getY()-offsetY);
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (topHandleRect.contains(x, y)) {
                    dragState = DragState.TOP;
                } else if (bottomHandleRect.contains(x, y)) {
                    dragState = DragState.BOTTOM;
                } else if ((y > endPoint.y) || (y < startPoint.y - startLine.getSpacingHeight())){
                    listView.stopFlingTurn();
                    dragState = DragState.CLOSE;
                } else {
                    dragState = DragState.NORMAL;
                }
                touchPoint.set(x, y);
                // The toolbar is hidden on every press; ACTION_UP reopens it through showMenu
                // unless the press was CLOSE.
                callback.hide();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves within touchSlop are ignored; touchPoint is updated only after an applied
                // move, so the slop counts from the last applied position.
                if (Math.abs(x - this.touchPoint.x) > touchSlop || Math.abs(y - this.touchPoint.y) > touchSlop) {
                    updateHandle(x, y);
                    postInvalidate();
                    // While the selection spans one line, a move that carries one handle past the
                    // other swaps the handle positions and which handle is being dragged.
                    if (endIndex == startIndex && startPoint.x > endPoint.x) {
                        int tmpX = startPoint.x;
                        startPoint.x = endPoint.x;
                        endPoint.x = tmpX;
                        if (dragState == DragState.TOP) {
                            dragState = DragState.BOTTOM;
                        } else if (dragState == DragState.BOTTOM) {
                            dragState = DragState.TOP;
                        }
                    }
                    touchPoint.set(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragState != DragState.CLOSE) {
                    showMenu();
                }
                break;
        }
        return true;
    }

    /**
     * The top handle takes the first line, from the top down to endIndex, whose midpoint (baseline
     * minus half the spacing) is below the finger and whose top is not above the view. The bottom
     * handle takes the first line, from the end back to startIndex, whose midpoint is above the
     * finger, whose baseline fits the list height and whose layoutType is not 5 or 4. With
     * baselines 100, 140 and 180 and a spacing of 20, the midpoints are 90, 130 and 170, so a top
     * drag at y 120 picks index 1. If no line fits, or the state is NORMAL or CLOSE, nothing
     * changes.
     */
    private void updateHandle(int x, int y) {
        switch (dragState) {
            case TOP:
                for (int i = 0; i <= endIndex; i++) {
                    TextPage line = lines.get(i);
                    if (line.getBaselineY() - line.getSpacingHeight() / 2 > y && line.getBaselineY() - line.getSpacingHeight() >= 0) {
                        startIndex = i;
                        startPoint.set(line.getLineStartAt(x), line.getBaselineY());
                        return;
                    }
                }
                return;
            case BOTTOM:

                for (int i = lines.size() - 1; i >= startIndex; i--) {
                    TextPage line = lines.get(i);
                    if (line.getBaselineY() - line.getSpacingHeight() / 2 < y && line.getBaselineY() <= listView.getHeight() && line.layoutType != 5 && line.layoutType != 4) {
                        endIndex = i;
                        endPoint.set(line.getLineStartAt(x), line.getBaselineY());
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Tries placing the toolbar above the first line: the start baseline less lineHeight, two
     * radii and 46dp. If that is under 10dp, it goes 20dp below the end baseline instead, and if
     * that plus 66dp would pass the list's height, it is centred at half height minus 30dp. Only
     * the TOP placement passes true.
     */
    public void showMenu() {
        updateSelectedText();
        ArrowPosition arrowPosition = ArrowPosition.TOP;
        int h = (int)(startPoint.y + offsetY - startLine.lineHeight - handleRadius * 2 - DensityUtil.dp(46.0F));
        if (h < DensityUtil.dp(10.0F)) {
            arrowPosition = ArrowPosition.BOTTOM;
            h = endPoint.y + offsetY + DensityUtil.dp(20.0F);
            if (h + DensityUtil.dp(66.0F) > listView.getHeight()) {
                arrowPosition = ArrowPosition.CENTER;
                h = listView.getHeight() / 2 - DensityUtil.dp(30.0F);
            }
        }

        if (arrowPosition == ArrowPosition.TOP) {
            this.callback.showToolBar(h,true);
        } else {
            this.callback.showToolBar(h,false);
        }
    }

    /**
     * Rebuilds the text from scratch: within one line it takes the text between the two x values;
     * otherwise it takes the first line from the start x, whole middle lines through toString, and
     * the last line up to the end x. If endIndex were below startIndex, the result would stay
     * empty.
     */
    private void updateSelectedText() {
        startLine = lines.get(startIndex);
        endLine = lines.get(endIndex);
        selectedText.setLength(0);
        if (endIndex == startIndex) {
            selectedText.append(startLine.getTextBetween(startPoint.x, endPoint.x));
        } else if (endIndex > startIndex) {
            selectedText.append(startLine.getTextBetween(startPoint.x, startLine.pageHeight));
            if (endIndex > startIndex + 1) {
                for (int i = startIndex + 1; i < endIndex; i++) {
                    TextPage line = lines.get(i);
                    String text = line.toString();
                    selectedText.append(text);
                }
            }
            selectedText.append(endLine.getTextBetween(0, endPoint.x));
        }
    }

    /**
     * trim drops ASCII spaces but not the ideographic space, so the loop still has to catch text
     * made only of ideographic spaces.
     */
    public void copySelection() {
        boolean hasTextNosapce = false;
        String copyStr = selectedText.toString().trim();
        if(copyStr != null && !"".equals(copyStr)){
            // Look for a character other than an ideographic or ASCII space
            for(int i=0; i < copyStr.length(); i++){
                char sub = copyStr.charAt(i);
                if(sub != (char)0x3000 && sub != (char)0x20){
                    hasTextNosapce = true;
                    break;
                }else{
                    hasTextNosapce = false;
                }
            }

        }

        if(hasTextNosapce){
            // Before Honeycomb only the android.text clipboard exists; later versions set a plain
            // ClipData with an empty label.
            if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager cmb1 = (android.text.ClipboardManager) listView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb1.setText(copyStr.trim());
            }
            else {
                android.content.ClipboardManager cmb2 = (android.content.ClipboardManager) listView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb2.setPrimaryClip(ClipData.newPlainText("",copyStr.trim()));
            }
            Toast.makeText(listView.getContext(), "复制成功", Toast.LENGTH_LONG).show();
        }else{

            Toast.makeText(listView.getContext(), "选择内容不能为空！", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Applies the same check for text that is not all spaces as copySelection, then opens a
     * ShareDialog in place of the clipboard.
     */
    public void shareSelection(){
        boolean hasTextNosapce = false;
        String shareStr = selectedText.toString().trim();
        if(shareStr != null && !"".equals(shareStr)){
            for(int i=0; i < shareStr.length(); i++){
                char sub = shareStr.charAt(i);
                if(sub != (char)0x3000 && sub != (char)0x20){
                    hasTextNosapce = true;
                    break;
                }else{
                    hasTextNosapce = false;
                }
            }
        }

        if(hasTextNosapce){

            // The context must be an Activity for this cast. The selected text goes out as the
            // quote of the book being read.
            BookInfo book = listView.getUpDownModel().getBookInfo();
            new ShareDialog((Activity)getContext(), book.getBookId(), book.getBookName(), shareStr, 0);

        }else{

            Toast.makeText(listView.getContext(), "选择内容不能为空！", Toast.LENGTH_LONG).show();
        }


    }


    /**
     * Seeds the selection from the list's visibleLines. The first index starts at 0, or 1 when the
     * first line's top is above the view. Any line with layoutType 3 or 2 whose top is above
     * point.y moves the first index to it, and the first such line at or below the point ends the
     * scan. The last index is the last scanned line whose baseline fits the list height and whose
     * layoutType is not 5 or 4. The selection then spans from the first line's getHeaderHeight to
     * the last line's pageHeight.
     */
    public void setTouchPoint(Point point){
        ArrayList<TextPage> Lines = listView.visibleLines;
        if (Lines != null && !Lines.isEmpty()) {
            TextPage firstLineTmp = Lines.get(0);
            int firstLineIndexTmp = 0;
            if (firstLineTmp.getBaselineY() - firstLineTmp.getSpacingHeight() < 0) {
                firstLineIndexTmp = 1;
            }

            int lastLineIndexTmp = 0;

            for (int j = 0; j < Lines.size(); ++j) {
                TextPage line = Lines.get(j);
                if(line.layoutType == 3 || line.layoutType == 2){
                    if (line.getBaselineY() - line.getSpacingHeight() < point.y ) {
                        firstLineIndexTmp = j;
                    } else {
                        break;
                    }
                }
                if (line.getBaselineY() <= listView.getHeight() && line.layoutType != 5 && line.layoutType != 4) {
                    lastLineIndexTmp = j;
                }
            }

            // If the scan leaves no valid range, the previous selection and lines stay unchanged.
            if (firstLineIndexTmp <= lastLineIndexTmp) {
                TextPage startLineTmp = Lines.get(firstLineIndexTmp);
                TextPage endLineTmp = Lines.get(lastLineIndexTmp);
                this.startIndex = firstLineIndexTmp;

                this.endIndex = lastLineIndexTmp;

                this.startPoint.x = startLineTmp.getHeaderHeight();
                this.startPoint.y = startLineTmp.getBaselineY();

                this.endPoint.x = endLineTmp.pageHeight;
                this.endPoint.y = endLineTmp.getBaselineY();
                // The overlay keeps a reference to the list's own visibleLines object rather than
                // a copy.
                this.lines = Lines;
            }
        }
    }

    /**
     * Where showMenu placed the toolbar relative to the selection: above it, below it, or centred
     * in the list.
     */
    enum ArrowPosition {
        TOP,
        CENTER,
        BOTTOM;
    }

    /**
     * Drag target set on ACTION_DOWN: the start handle, the end handle, no handle, or a press that
     * ends the selection.
     */
    enum DragState {
        TOP,
        BOTTOM,
        NORMAL,
        CLOSE;
    }

    /**
     * Receives toolbar requests from the overlay: hide on every press, and showToolBar with a y in
     * list coordinates and up true when the toolbar sits above the selection.
     */
    public interface PopupCallback {
        void hide();
        void showToolBar(int y, boolean up);

    }

}
