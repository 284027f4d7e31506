/*
 * Draws plain text over at most a set number of lines, ending a cut-off last line with "...".
 * setText and setTextColor set mNeedRefresh and request layout; onMeasure takes the width spec,
 * and refreshRecorder has LineRecorder split the text into TextLine entries using a per-character
 * width cache, breaking at newlines or where a character overflows, stepping back a few characters
 * to avoid breaks before closing or after opening punctuation. measureHeight then sizes the view
 * from the recorded line count and line step, and onDraw draws each stored line one step lower.
 */
package com.evrovan.health.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.evrovan.health.R;
import com.taltevel.common.util.DensityUtils;

import java.util.ArrayList;

/**
 * 自定义的多行文本控件，支持最大行数，超出部分以"..."结尾
 *
 */
public class MutilLineTextView extends View {

    private TextPaint mPaint;
    private String mCommentNum = "";
    // 原始内容（支持换行）
    private String mFullText;
    private int mTextSize = DensityUtils.dp2px(15);
    private int mTextColor;
    private int mFontHeight;// 字体高度
    private int mLineSpacingExtra;// 行距（不包括字体高度）
    private int mDefaultSpace;// 半个汉字的宽度
    // 最大行数
    private int mMaxLine = 1;
    private LineRecorder mRecorder = new LineRecorder();
    private float mNextLineOff = 0;// 每行的行高（字体高度＋行距）
    private int mMeasuredWidth;
    private int mMeasuredHeight;
    // 是否需要重新测量
    private boolean mNeedRefresh = true;
    // 行记录更新后需要重新计算高度
    private boolean mHeightDirty = true;

    public MutilLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttribute(context, attrs);
        initPaint();
    }

    public MutilLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttribute(context, attrs);
        initPaint();
    }

    /**
     * Without attributes the field defaults stay: at most 1 line, 15dp text and color value 0.
     */
    public MutilLineTextView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Reads TextViewEx by index: 0 text size, 1 max lines (2 when absent), 2 extra line spacing, 3
     * color. It must run before initPaint, which copies size and color into the paint and derives
     * the line step from the spacing.
     */
    private void initAttribute(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewEx);
        mTextSize = a.getDimensionPixelSize(0, mTextSize);
        mMaxLine = a.getInteger(1, 2);
        mLineSpacingExtra = a.getDimensionPixelSize(2, 0);
        mTextColor = a.getColor(3, 0);
        a.recycle();
    }

    private void initPaint() {
        mPaint = new TextPaint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(mTextSize);
        mPaint.setColor(mTextColor);
        mRecorder.setPaint(mPaint);
        mDefaultSpace = (int) mPaint.measureText("正") / 2;
        mFontHeight = (int) (mPaint.descent() - mPaint.ascent());
        // Distance between baselines; e.g. a 20px font height with 4px extra spacing gives 24.
        mNextLineOff = mFontHeight + mLineSpacingExtra;
    }

    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        // Equal text skips relayout; a first call with an empty string still counts as a change
        // because mFullText starts null.
        if (!text.equals(mFullText)) {
            mFullText = text;
            mNeedRefresh = true;
            requestLayout();
        }
    }

    public void setTextColor(int color) {
        mTextColor = color;
        mPaint.setColor(color);
        // The recorder already holds this paint and color does not change widths, so the next
        // measure finds the same text and width and keeps the current lines.
        mRecorder.setPaint(mPaint);
        mNeedRefresh = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    /**
     * Recomputes while mNeedRefresh is set or the width changes. Under UNSPECIFIED the previous width is kept,
     * which is 0 on a first pass, so refreshRecorder does nothing then.
     */
    private int measureWidth(int widthMeasureSpec) {
        int result = 0;
        // View的宽度
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // A new definite width forces the lines to be rebuilt.
        if (mode != MeasureSpec.UNSPECIFIED && width != mMeasuredWidth) {
            mNeedRefresh = true;
        }
        if (mNeedRefresh) {
            if (mode != MeasureSpec.UNSPECIFIED){
                mMeasuredWidth = width;
            }
            refreshRecorder();
        }
        // After refreshRecorder this is the width returned by layout plus horizontal padding: a
        // 300px spec with 10px padding each side builds lines for 280 and returns 300; empty text
        // returns 0, leaving just the 20px of padding.
        result = mMeasuredWidth;
        return result;
    }

    // 参数更新后，刷新记录生成器
    private void refreshRecorder() {
        // Needs a non-zero width. The flag is cleared here; a later measure with a new width
        // sets it again.
        if (mMeasuredWidth != 0 && mNeedRefresh) {
            // Setting mHeightDirty makes the following measureHeight recompute even when the
            // height spec is unchanged.
            mNeedRefresh = false;
            mHeightDirty = true;

            int width = mMeasuredWidth - getPaddingLeft() - getPaddingRight();
            int padding = getPaddingLeft() + getPaddingRight();
            int reservedWidth = 0;
            // Reserved width 0 and a null ellipsis give every line the full content width and keep
            // the recorder's "..." default.
            reservedWidth = mRecorder.layout(width, mMaxLine, mFullText, mPaint, null, 0);
            mMeasuredWidth = reservedWidth + padding;
        }
    }

    private int measureHeight(int heightMeasureSpec) {
        int size = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // Recomputed when the spec size differs from the last result, is UNSPECIFIED, or the
        // lines were rebuilt.
        if (size != mMeasuredHeight || mode == MeasureSpec.UNSPECIFIED || mHeightDirty) {
            mHeightDirty = false;
            // Empty text is limited to 1 line without changing mMaxLine.
            int maxLine = TextUtils.isEmpty(mFullText) ? 1 : mMaxLine;
            // 实际的总行数
            int lines = mRecorder.lines.size();
            lines = Math.min(maxLine, lines);
            // Height is lines times the step minus one spacing, rounded, plus vertical padding;
            // e.g. 3 recorded lines with max 2, font 20 and spacing 4 give 2*24-4 = 44 before
            // padding.
            mMeasuredHeight = (int) (lines * mNextLineOff - mLineSpacingExtra + 0.5f)
                    + getPaddingTop() + getPaddingBottom();
            // Only AT_MOST caps the result; under EXACTLY the computed height is returned, not the
            // spec size.
            if (mode == MeasureSpec.AT_MOST){
                mMeasuredHeight = Math.min(size, mMeasuredHeight);
            }
        }
        return mMeasuredHeight;
    }

    private TextPaint getPaint() {
        return mPaint;
    }

    // 逐行绘制
    @Override
    public void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        // ascent is negative, so subtracting it moves the origin down to the first baseline below
        // the top padding.
        canvas.translate(getPaddingLeft(), getPaddingTop() - paint.ascent());
        ArrayList<TextLine> lines = mRecorder.getLines();
        for (int i = 0; i < mRecorder.getLineCount(); i++) {
            canvas.drawText(lines.get(i).text, 0, 0, paint);
            canvas.translate(0, mNextLineOff);
        }
    }

    public void setMaxLine(int max) {
        // Only stored: no layout is requested here; measureHeight uses it on the next measure,
        // while the recorder reads it only at its next re-split, which needs a text or width
        // change.
        mMaxLine = max;
    }

    // 记录一行的数据
    static class TextLine {

        public TextLine(int start, int end, String text, int width) {
            this.start = start;
            this.end = end;
            this.text = text;
            this.width = width;
        }

        // 每行的起始字符索引 相对于全文
        private int start;
        // 每行的末尾字符索引 相对于全文
        private int end;
        // 每行的文字
        private String text;
        // 每行剩余宽度
        private int width;
    }

    // 表示一组文字，用来计算断行、每行文字及行数等
    private static class LineRecorder {
        // 记录每一行
        private ArrayList<TextLine> lines = new ArrayList<TextLine>();
        private int reserveWidth;// 预留宽度
        private int lineWidth;
        private TextPaint paint;
        /**
         * Widths per character of the current text, indexed like the text; 0 means not yet
         * measured.
         */
        private float[] charWidths;
        private int maxLines;
        private float lineWidthSum;
        private String text;
        /**
         * Index of the character being placed; measureChar reads it, so it must point at the
         * character passed in.
         */
        private int cursor;
        private String ellipsis = "...";
        private float cjkCharWidth;

        // 返回0表示可以在该字符前断行，返回1表示不宜在此断行
        private int canBreakAt(char tarChar, int pos) {
            // pos must be at least 1; fillLines only calls this while pos is above the line start,
            // which is at least 0.
            char beforeChar = text.charAt(pos - 1);
            // Closing punctuation, ASCII or full-width, should not begin a line, so a break before
            // it is refused.
            switch (tarChar) {
                case ',':
                case '?':
                case '!':
                case ':':
                case ';':
                case '}':
                case ']':
                case ')':
                case '\'':
                case '\u201D':
                case '\u3001':
                case '\uFF0C':
                case '\u3002':
                case '\uFF01':
                case '\uFF1A':
                case '\uFF1B':
                case '\uFF1F':
                case '\uFF09':
                    return 1;
                default:
                    break;
            }
            // An opening bracket or quote should not end a line, so a break right after one is
            // refused too.
            switch (beforeChar) {
                case '(':
                case '<':
                case '[':
                case '{':
                case '\u2018':
                case '\u201C':
                case '\uFF08':
                    return 1;
                default:
                    return 0;
            }
        }

        public LineRecorder() {
        }

        public void setPaint(TextPaint paint) {
            if (paint == null) {
                // A fresh paint is used when none is given; the CJK width is cached from whichever
                // paint is kept.
                this.paint = new TextPaint();
            } else {
                this.paint = paint;
            }
            cjkCharWidth = this.paint.measureText("正");
        }

        public int getLineCount() {
            return this.lines.size();
        }

        public ArrayList<TextLine> getLines() {
            return lines;
        }

        /**
         * Empty text returns reservedWidth and clears the stored lines. Lines are
         * rebuilt only when the text, width or reservedWidth differs from the last call.
         */
        public int layout(int width, int maxLines, String text, TextPaint paint,
                          String ellipsis, int reservedWidth) {

            if (TextUtils.isEmpty(text)) {
                lines.clear();
                this.text = text;
                width = reservedWidth;
            } else if (!text.equals(this.text) || reservedWidth != this.reserveWidth
                    || width != this.lineWidth) {
                lines.clear();
                this.lineWidth = width;
                this.text = text;
                // maxLines is stored only on a re-split, so a new limit with the same text and
                // width is not applied.
                this.maxLines = maxLines;
                if (ellipsis != null) {
                    this.ellipsis = ellipsis;
                }
                reserveWidth = reservedWidth;

                int size = this.text.length();
                // The width cache is reallocated per re-split so no widths carry over from older
                // text.
                charWidths = new float[size];
                cursor = 0;
                lineWidthSum = 0;
                fillLines(0, size, this.text);
            }
            // Returns the line width it was given for non-empty text, or reservedWidth for empty
            // text.
            return width;
        }

        public boolean fillLines(int start, int end, CharSequence source) {
            int size = end;
            float lineWidth = 0;
            boolean fillDone = false;
            int width = this.lineWidth;
            this.cursor = start;
            while (this.cursor < size) {
                boolean wrapped = false;
                char tarChar = source.charAt(this.cursor);
                int index = this.cursor;
                // Fills charWidths[cursor]; the return value is not used, the loop reads the cache
                // directly.
                measureChar(tarChar, size);
                int iter = index;
                // A newline ends the line after itself, so the '\n' stays in that line's text and
                // the next line starts after it.
                if (tarChar == '\n') {
                    index += 1;
                    wrapped = true;
                } else if (lineWidth + lineWidthSum + charWidths[cursor] > width) {
                    float w = -1;
                    int breakAt = -1;
                    boolean found = false;
                    while (true) {
                        // 最多向前回溯4个字符寻找断行位置
                        if (iter <= start || iter <= cursor - 4) {
                            break;
                        }
                        int ret = canBreakAt(tarChar, iter);
                        if (ret == 0) {
                            found = true;
                            break;
                        }
                        // The first refused position is always the overflowing character itself,
                        // kept with the full width as a fallback.
                        if (ret == 1 && breakAt == -1) {
                            breakAt = iter;
                            w = lineWidth;
                        }
                        char ch;
                        ch = text.charAt(--iter);
                        // 回退该字符的宽度
                        lineWidth -= charWidths[iter] > 0 ? charWidths[iter] : 0;
                        tarChar = ch;
                    }
                    // Example: width 100, ten 10px letters then ',' at index 10: ',' is refused,
                    // stepping back leaves 90 and 'j' at 9 is allowed, so the line holds the first
                    // nine letters and "j," opens the next with 20px.
                    if (found) {
                        index = iter;
                    } else if (breakAt != -1) {
                        index = breakAt;
                        lineWidth = w;
                    } else {
                        // Reached only when the overflowing character is the line start, so there
                        // was nothing to step back over.
                        index = this.cursor;
                    }
                    wrapped = true;
                }
                if (wrapped) {
                    if (index > size)
                        index = size;
                    int tmp = width;
                    addLine(start, index, (int) (tmp - lineWidth));
                    // When only one line is left to fill, the working width is cut by the reserved
                    // width.
                    if (lines.size() == maxLines - 1) {
                        width -= reserveWidth;
                    }
                    if (lines.size() < maxLines) {
                        tmp = index;
                        lineWidth = 0;
                        // Recomputes the carried width: characters from the break index through
                        // the cursor move to the new line.
                        for (int j = tmp; j <= cursor; j++) {
                            lineWidth += charWidths[j];
                        }
                        lineWidthSum = 0;
                        // 更新下一行的起始位置
                        start = index;
                    } else {
                        // Limit reached while text remains: the last line gets an ellipsis and the
                        // rest is dropped.
                        fillDone = true;
                        trimLastLine();
                        break;
                    }
                } else {
                    lineWidth += charWidths[cursor];
                }
                ++cursor;
            }
            // The loop ran out of text, so the remainder from start becomes the last line.
            if (!fillDone) {
                lineWidthSum += lineWidth;
                addLine(start, size, (int) (maxLines - lineWidthSum));
            }
            return fillDone;
        }

        private void trimLastLine() {
            TextLine line = lines.get(lines.size() - 1);
            // Only a line cut off before the end of the text is ellipsized.
            if (line.end < text.length()) {
                int ellipsisWidth = (int) paint.measureText(ellipsis);
                int end = line.end;
                // Drops tail characters until the freed width plus the line's spare width fits the
                // ellipsis; e.g. 4px spare, a 12px ellipsis and 10px characters drop one
                // character, reaching 14.
                for (float w = line.width; w < ellipsisWidth; w += charWidths[end]) {
                    --end;
                }
                line.end = end;

                StringBuilder sb = new StringBuilder(line.text);
                // Replaces from the new end, taken relative to the line start, to the end of the
                // line text.
                line.text = sb.replace(line.end - line.start, sb.length(), ellipsis).toString();
            }
        }

        private void addLine(int start, int end, int width) {
            TextLine line = new TextLine(start, end, text.substring(start, end), width);
            lines.add(line);
        }

        private float measureChar(char tarChar, int end) {
            float w = 0;
            if (cursor >= 0 && cursor < charWidths.length) {
                // A stored 0 counts as unmeasured, so a character whose width is 0 is measured
                // again each time.
                if (charWidths[cursor] == 0) {
                    // CJK Unified Ideographs from U+4E00 to U+9FBF share one cached width; other
                    // characters are measured one at a time, without their neighbours.
                    if (tarChar <= 0x9FBF && tarChar >= 0x4E00) {
                        // 中文固定宽度
                        charWidths[cursor] = cjkCharWidth;
                    } else {
                        charWidths[cursor] = paint.measureText(String.valueOf(tarChar));
                    }
                }
                w = charWidths[cursor];
            }
            return w;
        }
    }

}
