/*
 * Feeds a ViewPager with one zoomable image page per Bundle and reads each page's URL from the
 * "preview_image" key. instantiateItem inflates a page, wires its loading and retry layouts and
 * listeners into the TouchImageView, binds the URL and adds the page. destroyItem removes it.
 * setPrimaryItem runs for the page in front: it makes that image current on the ViewPagerEx2
 * container, starts its GIF, resets the image that was current before and notifies the download
 * and page listeners. setImages replaces the list and rebuilds every page.
 */
package com.taltevel.common.zoomimagegroup;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.taltevel.common.R;

import java.util.List;

public class ImageDetailViewPagerAdapter extends PagerAdapter {

	private Context context;
	/**
	 * Handed to every image that bindImage binds.
	 */
	protected String groupTag;
	public List<Bundle> images;

	private PageSelectListener pageListener = null;
	private ImageErrorListener errorListener = null;
	private DownloadListener downloadListener = null;
	private boolean autoPlay = false;

	protected String fallbackTag = null;
	private boolean showProgress = false;

	public ImageDetailViewPagerAdapter(Context context) {
		this.context = context;
	}

	public void setImages(List<Bundle> images) {
		this.images = images;
		this.notifyDataSetChanged();
	}

	public void setPageListener(PageSelectListener listener) {
		pageListener = listener;
	}

	@Override
	public int getCount() {
		// With no list yet, one page is still reported, and instantiateItem inflates it without
		// binding a URL.
		return images == null ? 1 : images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object that instantiateItem returns for a page is the page view itself.
		return view.equals(object);
	}

	@Override
	public int getItemPosition(Object childView) {
		// POSITION_NONE makes the pager destroy and rebuild every page on each
		// notifyDataSetChanged, so a new list from setImages never shows stale pages.
		return POSITION_NONE;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		TouchImageView zoomImageView = null;
		if (object instanceof FrameLayout) {
			FrameLayout ll = (FrameLayout) object;
			// The container must be a ViewPagerEx2, or this cast throws. The old current view is
			// read before setCurrentView replaces it, so it can be compared and reset below.
			ZoomPageView oldView = ((ViewPagerEx2) container).getCurrentView();

			// Only a FrameLayout whose first child is a TouchImageView counts; otherwise
			// zoomImageView stays null.
			if (ll != null && ll.getChildCount() > 0
				&& ll.getChildAt(0) instanceof TouchImageView) {
				zoomImageView = (TouchImageView) ll.getChildAt(0);
				((ViewPagerEx2) container).setCurrentView(zoomImageView);
				if (zoomImageView != null) {
					zoomImageView.onStartGif();
				}
			}

			// Called even when no TouchImageView was found, and then it passes null.
			if (downloadListener != null) {
				downloadListener.onPrimaryItemChanged(zoomImageView);
			}

			// The image that was current before is reset only if it is not the one now in front.
			if (oldView != null && oldView instanceof TouchImageView
				&& !oldView.equals(zoomImageView)) {
				TouchImageView oldImageView = (TouchImageView) oldView;
				oldImageView.reset();
			}
		}

		if (pageListener != null) {
			// The page listener hears only of positions inside the list, and only when a
			// TouchImageView was found.
			if (images != null && position >= 0 && position < images.size()) {
				Bundle data = images.get(position);
				if (zoomImageView != null) {
					pageListener.onPageSelected(position, data, zoomImageView);
				}
			}
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		if (images != null && position >= 0 && position < images.size()) {
			Bundle recommendInfoBean = images.get(position);
		}

		View viewItem = null;

		// Inflated without a parent; the container.addView call below attaches it.
		viewItem = LayoutInflater.from(context).inflate(R.layout.image_detail_view_item, null,
			false);

		viewItem.setTag(position);

		RelativeLayout pb_loading_layout = (RelativeLayout) viewItem
			.findViewById(R.id.pb_loading_layout);
		RelativeLayout zoom_img_retry_layout = (RelativeLayout) viewItem
			.findViewById(R.id.zoom_img_retry_layout);

		TouchImageView tiV = (TouchImageView) viewItem.findViewById(R.id.gallerySubImage);
		tiV.setSupportGif(true);
		tiV.setNormalProgressBarLayout(pb_loading_layout);
		tiV.setZoomImgRetryLayout(zoom_img_retry_layout);
		if (errorListener != null) {
			tiV.setDownLoadImageErrorListener(errorListener);
		}

		if (downloadListener != null) {
			tiV.setHasDownloadImageListener(downloadListener);
		}

		bindImage(position, tiV);

		// Index 0 places the new page first among the container's children.
		container.addView(viewItem, 0);
		return viewItem;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public void bindImage(int position, TouchImageView tiV) {
		// A null list or an out-of-range position leaves the view unbound. A Bundle without
		// "preview_image" yields null, and null is passed on as the URL.
		if (images != null && position >= 0 && position < images.size()) {
			tiV.setTag(position);
			String srcUrl = images.get(position).getString("preview_image");

			tiV.setGroupTag(groupTag);
			tiV.setImageSrcUrl(srcUrl);

		}
	}

	public interface DismissListener {

		public void onDismiss();
	}

	public interface PageSelectListener {

		public void onPageSelected(int position, Bundle data, TouchImageView currentImageView);
	}

	public interface ImageErrorListener {

		public void onLoadError(Object srcObj);
	}

	public interface SlidePlayingListener {

	}

	public interface SlidePlayModeChangeListener {

	}

	public interface DownloadListener {

		/**
		 * 图片已经下载
		 */
		public void onImageDownloaded(String url);

		/**
		 * 主项目改变
		 */
		public void onPrimaryItemChanged(TouchImageView currentImageView);
	}

	public void setDownloadListener(DownloadListener listener) {
		this.downloadListener = listener;
	}
}
