/*
 * A compound navigation item that inflates a title-and-icon layout into itself and, when it is
 * built from XML, fills the title and icon from its styled attributes.
 */
package com.evrovan.health.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.health.R;

public class MainNavItemLayout extends RelativeLayout {

    /**
     * The code-only constructor applies no attributes, so the title and icon stay as the inflated
     * layout defines them.
     */
    public MainNavItemLayout(Context context) {
        super(context);

        inflate(context, R.layout.layout_main_nav_item, this);
    }

    public MainNavItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.layout_main_nav_item, this);
        initFromAttr(attrs);
    }

    public MainNavItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.layout_main_nav_item, this);
        initFromAttr(attrs);
    }

    private void initFromAttr(AttributeSet attrs) {
        TextView tv = (TextView) findViewById(R.id.tv_main_nav_list_title);
        ImageView iv = (ImageView) findViewById(R.id.iv_main_nav_list_icon);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MainNavItemLayout);
        // styleable index 1 holds the title, index 0 the icon
        String text = ta.getString(1);
        Drawable icon = ta.getDrawable(0);
        // Recycled once both values are read; the String and Drawable already taken remain usable
        // afterwards.
        ta.recycle();

        tv.setText(text);
        iv.setImageDrawable(icon);
    }
}
