/*
 * Shows a three-page intro carousel with a row of dots beneath it. The last page holds a button
 * that opens MainActivity and finishes this screen. initViews adds one dot per image and attaches
 * the adapter and page listener. onPageSelected moves the highlight to the current dot, tracked in
 * oldBottomPointView. The first time the last page is selected, it finds that page by its position
 * tag and makes its button visible. Because the adapter hides that button when the last page is
 * first built, the button appears only once the user reaches it.
 */
package com.evrovan.health.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrovan.health.R;
import com.taltevel.common.util.DensityUtils;

public class IntroductionActivity extends BaseActivity {

    private ImageView oldBottomPointView;//原小圆点

    private ViewPager viewpager;

    //滑动界面
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {

            // The previous dot is reset first. generateStripView seeds oldBottomPointView with the
            // first dot, so the first swipe away from page 0 un-highlights dot 0.
            if (oldBottomPointView != null) {
                oldBottomPointView.setBackgroundResource(R.drawable.yd_dot_01);
            }

            //设置当前页的底部圆点
            try {
                // Dots are added in page order, so child index position is this page's dot; with
                // three images, position runs from 0 to 2. Any exception in this block, such as a
                // page or button that cannot be found, is swallowed and the rest of the update is
                // skipped.
                ImageView bottomPointTemp = (ImageView) bannerBottom.getChildAt(position);
                bottomPointTemp.setBackgroundResource(R.drawable.yd_dot_02);
                oldBottomPointView = bottomPointTemp;

                // Runs only on the last page (index 2 of 3) and only once, because isInitAnimation
                // stops later visits from repeating the reveal.
                if (position == introduceIcons.length - 1 && !isInitAnimation) {
                    if (mAdapter != null) {
                        ViewGroup group = mAdapter.getContainer();
                        // Looks the page up by the position tag set in instantiateItem.
                        View childView = group.findViewWithTag(position);
                        // The tag set in instantiateItem is an Integer and findViewWithTag
                        // compares with equals, so the boxed position matches. A page that is not
                        // currently attached to the container is not found.
                        View btnExperience = childView.findViewById(R.id.btn_experience);
                        btnExperience.setVisibility(View.VISIBLE);
                        isInitAnimation = true;
                    }
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    private LinearLayout bannerBottom;
    private LayoutInflater inflater;
    /**
     * Set once the last page's button has been revealed through page selection.
     */
    private boolean isInitAnimation = false;
    private ViewPagerAdapter mAdapter;
    /**
     * Set once the last page has been built for the first time with its button hidden.
     */
    private boolean isInitInstantiateItemed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduce);

        initViews();
    }

    private void initViews() {
        inflater = LayoutInflater.from(this);

        bannerBottom = (LinearLayout) findViewById(R.id.banner_bottom);
        // Adds one dot per image, with only the first marked as selected to match page 0, which
        // setCurrentItem(0) shows.
        for (int i = 0; i < introduceIcons.length; i++) {
            bannerBottom.addView(generateStripView(i == 0));
        }
        viewpager = (ViewPager) findViewById(R.id.pagger);
        mAdapter = new ViewPagerAdapter();
        viewpager.setAdapter(mAdapter);
        viewpager.setCurrentItem(0);
        // setOnPageChangeListener replaces any earlier listener rather than adding another.
        viewpager.setOnPageChangeListener(onPageChangeListener);
    }

    //跳到主界面
    private void gotoEntryActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Passing 0, 0 switches to MainActivity with no animation, and finish() takes the intro
        // off the back stack.
        overridePendingTransition(0, 0);
        finish();
    }

    //设置小圆点
    private View generateStripView(boolean isSelected) {
        final ImageView view = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!isSelected) {
            // Unselected dots get a 10 dp left margin while the first dot gets none, so spacing
            // falls only between dots.
            params.setMargins(DensityUtils.dip2px(10.0F), 0, 0, 0);
            view.setBackgroundResource(R.drawable.yd_dot_01);
        } else {
            oldBottomPointView = view;
            view.setBackgroundResource(R.drawable.yd_dot_02);
        }
        view.setLayoutParams(params);
        return view;
    }

    //引导页数组
    private Integer[] introduceIcons = {
            R.drawable.defoult_01,
            R.drawable.defoult_02,
            R.drawable.defoult_03
    };

    class ViewPagerAdapter extends PagerAdapter {

        /**
         * Holds the last container passed to instantiateItem; onPageSelected searches it for the
         * last page.
         */
        ViewGroup container;

        public ViewPagerAdapter() {
        }

        public ViewGroup getContainer() {
            return container;
        }

        //获取视图对象数目
        @Override
        public int getCount() {
            // An array length is never negative, so this always returns the length itself.
            return introduceIcons.length > 0 ? introduceIcons.length : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        //创建一个视图对象
        @Override
        @SuppressLint("ResourceAsColor")
		public Object instantiateItem(ViewGroup container, final int position) {
            this.container = container;
            //获取视图对象
            View itemView = inflater.inflate(R.layout.adapter_introduce, null, false);
            // The position tag lets onPageSelected find this page by index later.
            itemView.setTag(position);

            //将图片添加至视图对象
            itemView.findViewById(R.id.image_introduce).setBackgroundResource(introduceIcons[position]);
            //初始化按钮控件
            final Button btn_experience = (Button) itemView.findViewById(R.id.btn_experience);

            //判断按钮显示状态
            setupExperienceButton(btn_experience, position);

            //设置按点击事件
            btn_experience.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {//跳转至主界面
                    gotoEntryActivity();
                }
            });

            // Inserts the page at child index position within the container.
            container.addView(itemView, position);

            return itemView;
        }

        private void setupExperienceButton(Button btnExperience, int position) {
            // With three pages, the ViewPager normally builds page 2 in advance while page 1 is
            // shown, so its button starts invisible and onPageSelected reveals it. If page 2 is
            // destroyed and rebuilt later, its button is shown straight away.
            if (position == introduceIcons.length - 1 && !isInitInstantiateItemed) {
                isInitInstantiateItemed = true;
                btnExperience.setVisibility(View.INVISIBLE);
            } else if (position == introduceIcons.length - 1 && isInitInstantiateItemed) {
                btnExperience.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are keyed by their own view, because instantiateItem returns itemView itself.
            return view == o;
        }

        //删除当前视图数据
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view means instantiateItem inflates a fresh page when the user scrolls
            // back to this position.
            container.removeView((View) object);
        }
    }

}
