/*
 * Builds a focusable popup menu from PopMenuItem views: the items are stacked in an inflated
 * container with dividers between them and first, middle or last background selectors, and a
 * right-aligned arrow image goes above the items for TOP or below them for DOWN. Each show call
 * first registers a one-shot layout listener that sets the arrow's right margin to sit under the
 * anchor given to the constructor. Dismissal clears that anchor's selected state.
 */
package com.evrovan.health.base.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.evrovan.health.R;
import com.evrovan.health.utils.ViewUtils;
import com.evrovan.widget.SImageView;
import com.evrovan.widget.SLinearLayout;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.ViewTreeUtils;

public class PopupMenuWindow {

    public enum ArrowPosition {
        TOP, DOWN
    }

    private View anchor;
    private ArrowPosition position; // 箭头位置
    private PopupWindow popupWindow;
    private SImageView arrowView;// 箭头

    /**
     * items must not be empty: setupMenu reads the first and last element without checking.
     */
    public PopupMenuWindow(Context context, View anchor, ArrowPosition position, PopMenuItem... items){
        this.anchor = anchor;
        this.position = position;
        setupMenu(context,position,items);
    }

    private void setupMenu(Context context, ArrowPosition arrowPosition, PopMenuItem... items){
        LinearLayout menuLayout =  (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_base_popupwindow,null);
        LinearLayout llMenuContainer = (LinearLayout)menuLayout.findViewById(R.id.ll_base_popup_menu_item_container);
        popupWindow = new PopupWindow(menuLayout,context.getResources().getDimensionPixelOffset(R.dimen.base_popup_menu_width),ViewGroup.LayoutParams.WRAP_CONTENT,true);
        // With a background drawable set, outside touches and the back key can dismiss the popup
        // on older platform versions as well.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.update();
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // The anchor passed to the constructor is the one deselected, not one passed to
                // showAsDropDown.
                anchor.setSelected(false);
            }
        });
        int length = items.length;
        for (int i = 0; i < length; i++) {
            if (i != 0) {
                View divider = LayoutInflater.from(context).inflate(R.layout.layout_base_pop_divider, llMenuContainer, false);
                llMenuContainer.addView(divider);
            }
            // A single item gets the first-item selector, since this test comes before the
            // last-item test.
            if (i == 0) {
                items[i].setBackgroundResource(R.drawable.base_pop_item_first_selector);
            } else if (i == length - 1) {
                items[i].setBackgroundResource(R.drawable.base_pop_item_last_selector);
            } else {
                items[i].setBackgroundResource(R.drawable.base_pop_item_middle_selector);
            }
            llMenuContainer.addView(items[i]);
        }
        // 箭头
        arrowView = new SImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;
        // For TOP the arrow is inserted at index 0, above the items, and paired with the first
        // item; otherwise it is appended after them and paired with the last item.
        if (arrowPosition == ArrowPosition.TOP){
            ViewUtils.setPressedSelectedViews(items[0],new View[]{items[0],arrowView});
            menuLayout.addView(arrowView,0);
            arrowView.setBackgroundResource(R.drawable.base_pop_triangle_top_bg_selecter);
        }else {
            PopMenuItem lastItem = items[items.length-1];
            ViewUtils.setPressedSelectedViews(lastItem,new View[]{lastItem,arrowView});
            menuLayout.addView(arrowView);
            arrowView.setBackgroundResource(R.drawable.base_pop_triangle_bottom_bg_selecter);
        }
        arrowView.setLayoutParams(params);
    }

    public void showAtLocation(View parent,int gravity,int x, int y){
        alignArrow();
        // The x argument is not used; the popup is placed at x offset 0.
        popupWindow.showAtLocation(parent,gravity,0,y);
    }

    public void showAsDropDown(View anchor,int xoff,int yoff){
        alignArrow();
        // xoff is not used, and the arrow is aligned to the constructor's anchor whatever anchor
        // is passed here.
        popupWindow.showAsDropDown(anchor, 0,yoff);
    }

    // 设置箭头位置
    private void alignArrow(){
        arrowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Right margin is half the anchor width minus half the arrow width, plus the
                // anchor's right margin minus the arrow's and content's right padding; e.g. a 48px
                // anchor, 16px arrow, 10px margin and 4px content padding give 24-8+10-0-4 = 22.
                int paddingRight = (int) (anchor.getWidth()/2F - arrowView.getWidth()/2);
                if (anchor.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
                    ViewGroup.MarginLayoutParams alp = (ViewGroup.MarginLayoutParams)anchor.getLayoutParams();
                    paddingRight += alp.rightMargin - arrowView.getPaddingRight() - popupWindow.getContentView().getPaddingRight();
                }
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)arrowView.getLayoutParams();
                params.rightMargin = paddingRight;
                if (position == ArrowPosition.TOP){
                }
                arrowView.setLayoutParams(params);
                // Removing itself makes the adjustment run once per show; each show call adds a
                // new listener.
                ViewTreeUtils.removeOnGlobalLayoutListener(arrowView.getViewTreeObserver(), this);
            }
        });
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * Menu row with an icon and a title; only the constructor taking icon and title resource IDs
     * plus a click listener is public.
     */
    public static class PopMenuItem extends SLinearLayout {

        private SImageView mIvIcon;
        private STextView mTvTitle;

        private PopMenuItem(Context context, AttributeSet attr) {
            super(context, attr);
            LayoutInflater.from(context).inflate(R.layout.layout_base_popupmenuwindow_item,
                    this, true);
            mIvIcon = (SImageView) findViewById(R.id.iv_base_pop_item);
            mTvTitle = (STextView) findViewById(R.id.tv_base_pop_item);
        }

        private PopMenuItem(Context context) {
            this(context, null);
        }

        public PopMenuItem(Context context, int iconResId, int titleResId, OnClickListener listener){
            this(context,null);
            setIcon(getContext().getResources().getDrawable(iconResId));
            setTitle(titleResId);
            setOnClickListener(listener);
        }

        public void setIcon(Drawable drawable) {
            mIvIcon.setImageDrawable(drawable);
        }

        public void setTitle(String title) {
            mTvTitle.setText(title);
        }

        public void setTitle(int resId) {
            setTitle(getContext().getString(resId));
        }
    }

}
