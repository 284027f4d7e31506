/*
 * Item view that inflates a layout holding one text view and shows the more text of the
 * SubjectInfo set on it.
 */
package com.evrovan.health.read.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.read.entity.SubjectInfo;
import com.evrovan.widget.SLinearLayout;

public class MoreItemView extends SLinearLayout {
       private View mLayoutView;
       private TextView tvMore;
       private Context mContext;
       private SubjectInfo mMoreEntity;
    
    public MoreItemView(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public MoreItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView();
    }

    /**
     * Inflates into this layout itself, so tvMore is ready before any setter runs.
     */
    private void initView(){
        mLayoutView = inflate(mContext, R.layout.view_read_card_more_item,
                this);
        tvMore = (TextView) mLayoutView
                .findViewById(R.id.tv_read_card_more);
    }

    public SubjectInfo getMoreEntity() {
        return mMoreEntity;
    }

    /**
     * Keeps the entity for getMoreEntity and shows its text at once; a null entity is dereferenced
     * here.
     */
    public void setMoreEntity(SubjectInfo moreEntity) {
        this.mMoreEntity = moreEntity;
        tvMore.setText(mMoreEntity.getMoreText());
    }
}
