/*
 * Shows a list of image URLs as a swipeable, zoomable pager with an "n/total" position label and a
 * save button. A caller starts it through gotoActivity, which puts the URL list and start index
 * into the intent. onCreate reads them back, binds the views, creates the adapter, attaches
 * listeners and finally builds one Bundle per URL for the adapter. mCurrScreen is the shared
 * current index: it is set from the intent, updated on page selection and read when saving. Saving
 * is allowed through mCanDownloadCurrentImg, which the adapter's callbacks switch according to
 * whether the shown page has its bitmap.
 */
package com.evrovan.health.read.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.evrovan.health.R;
import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.utils.FileUtils;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.DensityUtils;
import com.taltevel.common.util.FileUtil;
import com.taltevel.common.util.HashUtils;
import com.taltevel.common.util.ToastUtils;
import com.taltevel.common.imagecache.CacheKeyUtil;
import com.taltevel.common.zoomimagegroup.ImageDetailViewPagerAdapter;
import com.taltevel.common.zoomimagegroup.TouchImageView;
import com.taltevel.common.zoomimagegroup.ViewPagerEx2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片缩小放大浏览
 */
public class DetailPreViewActivity extends BaseActivity {

	/** 图片数据 */
	public static final String PREVIEW_IMAGE_KEY = "preview_image_key";
	/**
	 * Intent extra key for the index of the image to open first; parseIntent resets out-of-range
	 * values to 0.
	 */
	public static final String PHOTO_ITEM_CLICK_INDEX = "photo_item_click_index";

	private ViewPagerEx2 mVpReadZoomImageDetailViewpager;
	private STextView mTvReadZoomNumber;
	private STextView mTvReadZoomDownload;

	/** 存有全部的图片信息 */
	private List<String> mImageUrl;

	/**
	 * Static page gap in pixels, computed once by getViewPagerMargin and shared by every instance.
	 */
	private static int mViewPagerMargin = 0;
	private int mImageCount;
	/**
	 * Index of the page on screen; the save handler also uses it to pick the URL whose cached file
	 * is copied.
	 */
	private int mCurrScreen = 0;

	protected List<Bundle> mDataList;

	private int mImgIndex;

	/**
	 * True only while the adapter reports that the current page's image is loaded; the save click
	 * checks it before reading the bitmap.
	 */
	private boolean mCanDownloadCurrentImg = false;

	protected ImageDetailViewPagerAdapter mImageDetailViewPagerAdapter;

	public static void gotoActivity(final Context context,
			ArrayList<String> imageUrl, int index) {
		gotoActivity(context, imageUrl, index, 0);
	}

	/**
	 * backType is stored under "back_to_activity_type", and SINGLE_TOP reuses an instance already
	 * on top of the task. The enter animation is overridden only when the context is an Activity,
	 * because overridePendingTransition exists only there.
	 */
	public static void gotoActivity(final Context context,
			ArrayList<String> imageUrl, int index, int backType) {
		Intent intent = new Intent(context, DetailPreViewActivity.class);
		intent.putExtra(PREVIEW_IMAGE_KEY, imageUrl);
		intent.putExtra(PHOTO_ITEM_CLICK_INDEX, index);
		intent.putExtra("back_to_activity_type", backType);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(R.anim.popup_enter,
					R.anim.popup_exit);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_zoom_detailpreview);
		// parseIntent must come before addImage, and initComponet before initListener, because the
		// listeners are set on the adapter that initComponet creates.
		parseIntent(getIntent());
		initViews();
		initComponet();
		initListener();
		addImage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.onEvent("see_bigpic");
	}

	@Override
	protected void onDestroy() {
		if (mImageUrl != null) {
			mImageUrl.clear();
			mImageUrl = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key up so the closing animation can be overridden; returning true
		// consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.popup_exit_for_detailpreview);
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	private void initComponet() {
		mImageDetailViewPagerAdapter = new ImageDetailViewPagerAdapter(this);
		mVpReadZoomImageDetailViewpager
				.setAdapter(mImageDetailViewPagerAdapter);
		mVpReadZoomImageDetailViewpager
				.setPageMargin(getViewPagerMargin());
	}

	private void initListener() {
		mImageDetailViewPagerAdapter
				.setPageListener(new ImageDetailViewPagerAdapter.PageSelectListener() {
					@Override
					public void onPageSelected(final int position,
							Bundle bundle, TouchImageView currentImageView) {
						// Each newly selected page gets a tap listener that closes the viewer with
						// the same exit animation as Back.
						currentImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								finish();
								overridePendingTransition(0,
										R.anim.popup_exit_for_detailpreview);
							}
						});
					}
				});

		mImageDetailViewPagerAdapter
				.setDownloadListener(new ImageDetailViewPagerAdapter.DownloadListener() {

					@Override
					public void onImageDownloaded(String url) {
						// The label lights up only if the finished URL matches the page on screen,
						// so a background page finishing does not enable saving a different image.
						if (mVpReadZoomImageDetailViewpager != null
								&& mTvReadZoomDownload != null) {
							TouchImageView imageView = (TouchImageView) mVpReadZoomImageDetailViewpager
									.getCurrentView();
							if (imageView != null
									&& !TextUtils.isEmpty(imageView
											.getImageSrcUrl())
									&& url.equals(imageView.getImageSrcUrl())) {
								mCanDownloadCurrentImg = true;
								mTvReadZoomDownload.setTextColor(getResources()
										.getColor(R.color.text_f0f0f0));
							}
						}
					}

					@Override
					public void onPrimaryItemChanged(TouchImageView imageView) {
						// When the primary page changes, saving is enabled with light text if that
						// page already holds a bitmap, and otherwise disabled and greyed.
						if (imageView != null && mTvReadZoomDownload != null) {
							if (imageView.hasBitmap()) {
								mCanDownloadCurrentImg = true;
								mTvReadZoomDownload.setTextColor(getResources()
										.getColor(R.color.text_f0f0f0));
							} else {
								mCanDownloadCurrentImg = false;
								mTvReadZoomDownload.setTextColor(getResources()
										.getColor(R.color.text_4c4c4c));
							}
						}
					}

				});

		mVpReadZoomImageDetailViewpager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int arg0) {

					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageSelected(int pos) {
						// Positions past the last image are bounced back to it; with 3 images,
						// selecting position 3 jumps to 2. Only real pages update mCurrScreen, the
						// label and the event.
						if (pos > mImageCount - 1) {
							mVpReadZoomImageDetailViewpager
									.setCurrentItem(mImageCount - 1);
						} else {
							mCurrScreen = pos;
							setImageShowNumber(mCurrScreen);
							AnalyticsHelper.onEvent("see_bigpic_num");
						}
					}

				});
		mTvReadZoomDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AnalyticsHelper.onEvent("see_bigpic_save");
				boolean result = false;
				// The bitmap only confirms the page is loaded; the saved file is a copy of the
				// cache entry (cache dir + cache key of the URL + ".0") written to the image dir
				// as the URL's MD5 plus ".jpg".
				if (mCanDownloadCurrentImg ) {
					Bitmap bitmap = mVpReadZoomImageDetailViewpager
							.getCurrentBitmap();
					if (bitmap != null) {
						String md5 = HashUtils.md5(mImageUrl.get(mCurrScreen));
						String imageName = FileUtils.getImageDir() + md5
								+ ".jpg";
						File file = new File(imageName);
						String cache = FileUtils.getImageCacheDir()
								+ CacheKeyUtil.getCacheKey(mImageUrl
										.get(mCurrScreen)) + ".0";
						result = FileUtil.copyFile(cache, imageName, false);
						if (result) {
							// After a successful copy, a media-scanner broadcast makes the new
							// file visible to gallery apps.
							Intent intent = new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							intent.setData(Uri.fromFile(file));
							sendBroadcast(intent);
							ToastUtils.show(DetailPreViewActivity.this,
									R.string.download_sucess_tips);
						}
					}
				}

				// Every path that copied nothing, whether saving was not enabled, the bitmap was
				// null or the copy failed, ends in the failure toast.
				if (!result) {
					ToastUtils.show(DetailPreViewActivity.this,
							R.string.download_fail_tips);
				}
			}
		});
	}

	protected void setImageShowNumber(int pos) {
		if (mTvReadZoomNumber != null && mImageUrl != null
				&& pos < mImageUrl.size()) {
			mTvReadZoomNumber.setVisibility(View.VISIBLE);
			// The label is one-based: position 0 of 5 URLs shows "1/5".
			mTvReadZoomNumber.setText(pos + 1 + "/" + mImageUrl.size());
		} else {
			mTvReadZoomNumber.setVisibility(View.GONE);
		}
	}

	private void parseIntent(Intent intent) {
		mImageUrl = intent.getStringArrayListExtra(PREVIEW_IMAGE_KEY);
		mImgIndex = intent.getIntExtra(PHOTO_ITEM_CLICK_INDEX, 0);
		// The index falls back to 0 when outside 0..size-1, so index 7 with 3 URLs opens the first
		// image; with a null list it is left unchanged.
		if (mImageUrl != null && (mImgIndex > mImageUrl.size() - 1 || mImgIndex < 0)) {
			mImgIndex = 0;
		}
		mCurrScreen = mImgIndex;
	}

	public static int getViewPagerMargin() {
		// dip2px(10) runs lazily on the first call; a result of 0 or less is recomputed on the
		// next call.
		if (mViewPagerMargin <= 0) {
			mViewPagerMargin = DensityUtils.dip2px(10.0F);
		}
		return mViewPagerMargin;
	}

	/** 查询页面控件 */
	private void initViews() {
		mVpReadZoomImageDetailViewpager = (ViewPagerEx2) findViewById(R.id.vp_read_zoom_image_detail_viewpager);
		mTvReadZoomNumber = (STextView) findViewById(R.id.tv_read_zoom_number);
		mTvReadZoomDownload = (STextView) findViewById(R.id.tv_read_zoom_download);
	}

	private void addImage() {
		// A null URL list gives zero pages.
		mImageCount = (mImageUrl == null) ? 0 : mImageUrl.size();

		mDataList = new ArrayList<Bundle>(mImageCount);
		for (int i = 0; i < mImageCount; i++) {
			Bundle bundle = new Bundle();
			// Each Bundle carries one URL under PREVIEW_IMAGE for the adapter.
			bundle.putString(PREVIEW_IMAGE, mImageUrl.get(i));
			mDataList.add(bundle);
		}
		mImageDetailViewPagerAdapter.setImages(mDataList);
		// setpagerCount gets the last index, size - 1 (so -1 for an empty list), not the count.
		mVpReadZoomImageDetailViewpager.setpagerCount(mDataList.size() - 1);
		// mCurrScreen comes from parseIntent, so the pager opens on the requested image and the
		// label matches it.
		mVpReadZoomImageDetailViewpager.setCurrentItem(mCurrScreen);
		setImageShowNumber(mCurrScreen);
		mImageDetailViewPagerAdapter.notifyDataSetChanged();
	}

	public static final String PREVIEW_IMAGE = "preview_image";
}
