/*
 * A bottom tab bar that places one inflated item per TabItemEntity in a horizontal LinearLayout
 * and keeps title colours and icons in step with the selected index. When it is given a
 * FragmentManager, a container id and a fragment list, it builds a FragmentSwitcher and shows the
 * matching fragment on each setCurrentTab, so fragment order must follow entity order. Clicks
 * reach TabChangeListener in two ways: one call for a new tab and another for tapping the current
 * tab again. The selected index is saved and restored inside a Bundle with the view state.
 */
package com.evrovan.health.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.health.R;

import java.util.ArrayList;

public class TabBarLayout extends FrameLayout {

    private Context mContext;
    private LinearLayout mTabsContainer;
    /**
     * Index into both mTabEntitys and the container's children; it starts at 0.
     */
    private int mCurrentTab;
    private int mTabCount;

    private ArrayList<TabItemEntity> mTabEntitys = new ArrayList<>();

    private TabChangeListener mListener;

    /** 对应关系 */
    private FragmentSwitcher mFragmentStatus;

    /** 文本选中颜色 */
    private int mTextSelectColor;
    /** 文本未选中颜色 */
    private int mTextUnselectColor;

    /** icon是否显示 */
    private boolean mIconVisible;
    /** icon显示位置 */
    private int mIconGravity;
    /** icon-text间距 */
    private float mIconMargin;

    /** 每个tab是否等宽度 */
    private boolean mTabSpaceEqual;
    /** 每个tab的宽度 */
    private float mTabWidth;

    /**
     * 每个channel的左右padding
     */
    private float mTabPadding;

    public TabBarLayout(Context context) {
        this(context, null, 0);
    }

    public TabBarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);

        mContext = context;
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer);

        obtainAttributes(context, attrs);
    }

    private void obtainAttributes(Context context, AttributeSet attrs) {
        // The styleable array is obtained and recycled, but every style value below is fixed here:
        // colours, icon above the text, a 2.5 dp gap and equal tab widths.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TabBarLayout);

        mTextSelectColor = Color.parseColor("#32ac6d");
        mTextUnselectColor = Color.parseColor("#8c8c8c");

        mIconVisible = true;
        mIconGravity = Gravity.TOP;
        mIconMargin = dp2px(2.5f);
        mTabSpaceEqual = true;
        // dp2px(-1) is at most 0 for any positive density (for example, density 2 gives -2 + 0.5 =
        // -1.5, which truncates to -1), so the fixed-width branch in addTabView is not taken.
        mTabWidth = dp2px(-1f);

        // Because mTabSpaceEqual is true, this evaluates dp2px(0) = (int) 0.5 = 0.
        mTabPadding = (mTabSpaceEqual || mTabWidth > 0) ? dp2px(0) : dp2px(10);

        ta.recycle();
    }

    public void initTabList(ArrayList<TabItemEntity> tabItemEntities) {
        // A null or empty list throws IllegalArgumentException, so the bar always has at least one
        // entity.
        if (null == tabItemEntities || tabItemEntities.size() == 0) {
            throw new IllegalArgumentException("tabEntitys null");
        }
        mTabEntitys.clear();
        mTabEntitys.addAll(tabItemEntities);
        notifyDataSetChanged();
    }

    public void initTabList(ArrayList<TabItemEntity> tabItemEntities, FragmentManager fm, int containerViewId,
            ArrayList<Fragment> fragments) {
        // The switcher is created before the views are built, so any setCurrentTab that follows
        // can show a fragment.
        mFragmentStatus = new FragmentSwitcher(fm, containerViewId, fragments);
        initTabList(tabItemEntities);
    }

    public void notifyDataSetChanged() {
        // Rebuilds every item view. Each view's tag is its index, which the click listener reads
        // back.
        mTabsContainer.removeAllViews();
        mTabCount = mTabEntitys.size();
        View tabView;
        for (int i = 0; i < mTabCount; i++) {
            tabView = View.inflate(mContext, R.layout.layout_tabitem, null);
            tabView.setTag(i);
            addTabView(i, tabView);
        }
        updateTabStyles();
    }

    private void addTabView(final int position, View tabView) {
        TabItemEntity tabItemEntity = mTabEntitys.get(position);

        ((TextView) tabView.findViewById(R.id.title_text)).setText(tabItemEntity.getTitle());
        ((ImageView) tabView.findViewById(R.id.icon_image)).setImageResource(tabItemEntity.getUnselectedIcon());

        tabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (Integer) view.getTag();
                // For a new tab, the selection and fragment switch happen before
                // onTabScrolled(new, old), so the listener sees the new state. Tapping the current
                // tab only calls onTabSelected.
                if (mCurrentTab != position) {
                    int lastTab = mCurrentTab;
                    setCurrentTab(position);
                    if (mListener != null) {
                        mListener.onTabScrolled(position, lastTab);
                    }
                } else {
                    if (mListener != null) {
                        mListener.onTabSelected(position);
                    }
                }
            }
        });

        /** 每一个Tab的布局参数 */
        LinearLayout.LayoutParams lp_tab = mTabSpaceEqual ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f) : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Equal mode gives each item width 0 with weight 1, so four tabs each get a quarter; a
        // positive fixed width would replace that.
        if (mTabWidth > 0) {
            lp_tab = new LinearLayout.LayoutParams((int) mTabWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        mTabsContainer.addView(tabView, position, lp_tab);
    }

    /**
     * Used after a full rebuild. Unlike updateTabSelection, it also applies the icon visibility
     * setting.
     */
    private void updateTabStyles() {
        for (int i = 0; i < mTabCount; i++) {
            View tabView = mTabsContainer.getChildAt(i);
            TextView tv_tab_title = ((TextView) tabView.findViewById(R.id.title_text));
            tv_tab_title.setTextColor(i == mCurrentTab ? mTextSelectColor : mTextUnselectColor);
            ImageView iv_tab_icon = ((ImageView) tabView.findViewById(R.id.icon_image));
            if (mIconVisible) {
                iv_tab_icon.setVisibility(View.VISIBLE);
                TabItemEntity tabItemEntity = mTabEntitys.get(i);
                iv_tab_icon.setImageResource(i == mCurrentTab ? tabItemEntity.getSelectedIcon() : tabItemEntity.getUnselectedIcon());
            } else {
                iv_tab_icon.setVisibility(View.GONE);
            }
        }
    }

    private void updateTabSelection(int position) {
        for (int i = 0; i < mTabCount; i++) {
            View tabView = mTabsContainer.getChildAt(i);
            final boolean isSelect = i == position;
            TextView tv_tab_title = ((TextView) tabView.findViewById(R.id.title_text));
            tv_tab_title.setTextColor(isSelect ? mTextSelectColor : mTextUnselectColor);
            ImageView iv_tab_icon = ((ImageView) tabView.findViewById(R.id.icon_image));
            TabItemEntity tabItemEntity = mTabEntitys.get(i);
            iv_tab_icon.setImageResource(isSelect ? tabItemEntity.getSelectedIcon() : tabItemEntity.getUnselectedIcon());
        }
    }

    /**
     * Only clicks notify the listener; a direct call here changes the selection and the fragment
     * silently.
     */
    public void setCurrentTab(int currentTab) {
        mCurrentTab = currentTab;
        updateTabSelection(currentTab);
        if (mFragmentStatus != null) {
            mFragmentStatus.showFragment(currentTab);
        }
        invalidate();
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }

    public void setOnTabSelectListener(TabChangeListener listener) {
        this.mListener = listener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the superclass state under "instanceState" next to the tab index;
        // onRestoreInstanceState must unwrap it before calling super.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putInt("mCurrentTab", mCurrentTab);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        if (parcelable instanceof Bundle) {
            Bundle bundle = (Bundle) parcelable;
            mCurrentTab = bundle.getInt("mCurrentTab");
            parcelable = bundle.getParcelable("instanceState");
            // Re-applies the selection only for a non-zero tab once item views exist; it does not
            // switch fragments.
            if (mCurrentTab != 0 && mTabsContainer.getChildCount() > 0) {
                updateTabSelection(mCurrentTab);
            }
        }
        super.onRestoreInstanceState(parcelable);
    }

    protected int dp2px(float dp) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel for positive values: 2.5 dp at density 3 gives 7.5 + 0.5 =
        // 8.0, which becomes 8.
        return (int) (dp * scale + 0.5f);
    }
}
