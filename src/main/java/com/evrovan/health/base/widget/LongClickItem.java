package com.evrovan.health.base.widget;

/**
 * One row of a LongClickDialog: the id handed back on a tap and the text shown.
 */
public class LongClickItem {

    private int mId;
    private String mText;

    public LongClickItem(int id, String text) {
        mId = id;
        mText = text;
    }

    public int getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }
}
