/*
 * An ImageView that downloads its own picture from a URL through ImageLoader, shows it, and can
 * play it as a GIF from a cache file. setImageSrcUrl starts a load unless the same URL has already
 * loaded. On success it stores and shows the bitmap, informs the listeners and schedules playGif.
 * On failure it hides the loading layout and shows the retry layout. mAllowPlayGif and
 * mIsPlayingGif track playback: onStartGif and playGif start the GifPlayer, and onStopGif and
 * reset stop it. Detaching stops playback and remembers whether it was running, so attaching again
 * resumes it. Each GIF frame replaces the shown bitmap.
 */
package com.taltevel.common.zoomimagegroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.imagecache.CacheKeyUtil;
import com.taltevel.common.imagecache.ImageErrorCallback;
import com.taltevel.common.imagecache.ImageException;
import com.taltevel.common.imagecache.ImageLoadCallback;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.ImageSource;
import com.taltevel.common.util.BitmapCropUtil;
import com.taltevel.common.util.FileStorage;
import com.taltevel.common.zoomimagegroup.gif.GifPlayer;

import java.io.File;
import java.io.FileDescriptor;

public class SelfDownloadImageView extends ImageView implements GifPlayer.GifFrameListener {

	protected Context mContext;
	protected String mGroupTag;
	protected int defaultDrawableId = 0;
	protected String mImageSrcUrl = null;
	protected boolean mGifImageDownloaded = false;

	protected StatusListener mStatusListener = null; // load bitmap回调

	private ImageDetailViewPagerAdapter.ImageErrorListener mDownLoadImageErrorListener = null;
	private ImageDetailViewPagerAdapter.DownloadListener mHasDownloadImageListener = null;
	protected ImageDetailViewPagerAdapter.DismissListener mDismissOnLongClickListener = null;
	protected ImageDetailViewPagerAdapter.SlidePlayingListener mSlidePlayingListener = null;
	protected ImageDetailViewPagerAdapter.SlidePlayModeChangeListener mSlidePlayModeChangeListener = null;

	/**
	 * Set by setResultBmp and cleared by setDefaultBmp and by each new load. While it is true,
	 * setImageSrcUrl with an unchanged URL does nothing.
	 */
	protected boolean mHasDownloaded = false;
	protected boolean mCircleBitmap = false;
	protected boolean mSupportGif = false;
	/**
	 * Gate checked by playGif. It takes the value of mSupportGif when a bitmap arrives or
	 * onStartGif runs, and onStopGif clears it.
	 */
	private boolean mAllowPlayGif = false;
	protected boolean mIsPlayingGif = false;
	/**
	 * Whether a GIF was playing at detach time; onAttachedToWindow reads it to decide whether to
	 * resume.
	 */
	private Boolean mDetachedGifPlayStatusBoolean = false;

	private ScaleType resultScaleType = null;
	/**
	 * null means no background color is applied. Any color set, opaque ones (negative ints)
	 * included, is applied.
	 */
	private Integer resultBgColor = null;

	/**
	 * Orientation recorded each time the view is attached.
	 */
	protected int mOnConfigurationChanged = 0;
	protected int mCurrentConfigurationChanged = 0;
	protected boolean onDetachedFromWindow = false;

	protected boolean isCheckedGif = false;
	protected boolean isImageGif = false;

	/**
	 * Last bitmap the loader delivered. Both playGif and onStartGif require it before playing.
	 */
	private Bitmap mSaveBitmap = null;
	/**
	 * The image cache directory plus the URL's cache key plus ".0". GifPlayer reads the GIF from
	 * this file.
	 */
	private String mImageTempSavePath = null;
	protected GifPlayer mGifPlayer = new GifPlayer();
	protected RelativeLayout pb_loading_layout;
	protected RelativeLayout zoom_img_retry_layout;
	protected RelativeLayout mProgressBarLayout;

	public Bitmap getmSaveBitmap() {
		return mSaveBitmap;
	}

	public boolean hasBitmap() {
		return mSaveBitmap != null;
	}

	public SelfDownloadImageView(Context context) {
		super(context);
		this.mContext = context;
	}

	public SelfDownloadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getResources().getConfiguration();
		// Captured before reset, because reset clears mIsPlayingGif when GIFs are supported.
		mDetachedGifPlayStatusBoolean = mIsPlayingGif;
		reset();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mOnConfigurationChanged = getResources().getConfiguration().orientation;
		// Resumes only if a GIF was playing at detach. Forcing mIsPlayingGif to false lets playGif
		// pass its check, and the call is posted through LocalAsync instead of running inline.
		if (mDetachedGifPlayStatusBoolean) {
			mAllowPlayGif = true;
			mIsPlayingGif = false;

			LocalAsync.post(new Runnable() {

				@Override
				public void run() {
					playGif();
				}
			});
		}
	}

	public void setNormalProgressBarLayout(RelativeLayout pb_loading_layout) {
		this.pb_loading_layout = pb_loading_layout;
	}

	public void setZoomImgRetryLayout(RelativeLayout zoom_img_retry_layout) {
		this.zoom_img_retry_layout = zoom_img_retry_layout;

		// Shows the loading layout again and reloads the current URL. setNormalProgressBarLayout
		// must have supplied that layout. mHasDownloaded is still false after a failure, so the
		// reload goes ahead.
		this.zoom_img_retry_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pb_loading_layout.setVisibility(View.VISIBLE);
				SelfDownloadImageView.this.zoom_img_retry_layout.setVisibility(View.GONE);
				setImageSrcUrl(mImageSrcUrl);
			}
		});
	}

	private void onNormalImageDownloaded() {
		if (pb_loading_layout != null && pb_loading_layout.getVisibility() != View.GONE) {
			pb_loading_layout.setVisibility(View.GONE);
		}
	}

	public String getImageSrcUrl() {
		return mImageSrcUrl;
	}

	public boolean isCircleBitmap() {
		return mCircleBitmap;
	}

	public void setCircleBitmap(boolean circleBitmap) {
		mCircleBitmap = circleBitmap;
	}

	public boolean isSupportGif() {
		return mSupportGif;
	}

	public void setSupportGif(boolean mSupportGif) {
		// Support is turned off only after stopping a running GIF, because reset acts only while
		// mSupportGif is still true.
		if (!mSupportGif) {
			reset();
		}
		this.mSupportGif = mSupportGif;
	}

	public void setAllowPlay(boolean allow) {
		this.mAllowPlayGif = allow;
	}

	public void setDownLoadImageErrorListener(ImageDetailViewPagerAdapter.ImageErrorListener l) {
		this.mDownLoadImageErrorListener = l;
	}

	public void setDismissOnLongClickListener(ImageDetailViewPagerAdapter.DismissListener l) {
		this.mDismissOnLongClickListener = l;
	}

	public void setSlidePlayingListener(ImageDetailViewPagerAdapter.SlidePlayingListener l) {
		this.mSlidePlayingListener = l;
	}

	public void setmSlidePlayModeChangeListener(ImageDetailViewPagerAdapter.SlidePlayModeChangeListener l) {
		mSlidePlayModeChangeListener = l;
	}

	private boolean isUrlChanged(String imageUrl) {
		// True when the URL changes from null to non-null or to a different string. For example,
		// "a" to "b" is true, while "a" to "a" and null to null are false.
		return (mImageSrcUrl == null && imageUrl != null)
			|| (mImageSrcUrl != null && !mImageSrcUrl.equals(imageUrl));
	}

	/**
	 * 设置图片路径
	 */
	public synchronized void setImageSrcUrl(final String imageUrl) {

		// After a successful load, a repeat call with the same URL is skipped; after a failure,
		// mHasDownloaded is false and the load runs again.
		if (!mHasDownloaded || isUrlChanged(imageUrl)) { // 未下载或地址变化时重新加载
			mHasDownloaded = false;
			mImageSrcUrl = imageUrl;
			// Stops the previous image's GIF before the new image loads.
			onStopGif();
			mIsPlayingGif = false;

			mImageTempSavePath = FileStorage.getImageCacheDir()
				+ CacheKeyUtil.getCacheKey(imageUrl)
				+ ".0";

			ImageLoader.load(imageUrl)
				.errorHandler(new ImageLoadCallback() {

					@Override
					public boolean interceptBitmap(Bitmap bitmap, ImageSource source) {
						if (mStatusListener != null) {
							mStatusListener.onBitmapLoaded(SelfDownloadImageView.this, bitmap);
						}
						mSaveBitmap = bitmap;
						// A new bitmap allows playback only when GIFs are supported.
						mAllowPlayGif = mSupportGif;
						setResultBmp(bitmap);
						if (mHasDownloadImageListener != null) {
							mHasDownloadImageListener.onImageDownloaded(mImageSrcUrl);
						}

						// The background step only clears mIsPlayingGif; playGif runs from
						// onFinished after the task completes.
						LocalAsync.execute(new LocalAsync.SimpleTask() {

							@Override
							public void doInBackground3() {
								mIsPlayingGif = false;
							}

							@Override
							public void onFinished() {
								if (mSupportGif) {
									mIsPlayingGif = false;
									playGif();
								}

							}
						});
						return true;
					}

					@Override
					public boolean interceptFileDescriptor(FileDescriptor desc) {
						return false;
					}

				})
				.into(new ImageErrorCallback() {

					@Override
					public void onError(String url, ImageException e) {
						// Listeners get the URL that this setImageSrcUrl call received, not the
						// callback's url argument.
						if (mDownLoadImageErrorListener != null) {
							mDownLoadImageErrorListener.onLoadError(imageUrl);
						}
						if (mStatusListener != null) {
							mStatusListener.onLoadFailed(SelfDownloadImageView.this, imageUrl);
						}

						if (pb_loading_layout != null) {
							pb_loading_layout.setVisibility(View.GONE);
						}
						if (zoom_img_retry_layout != null) {
							zoom_img_retry_layout.setVisibility(View.VISIBLE);
						}

					}

				});
		}
	}

	public StatusListener getStatusListener() {
		return mStatusListener;
	}

	public void setStatusListener(StatusListener listener) {
		mStatusListener = listener;
	}

	public interface StatusListener {

		public void onLoadFailed(SelfDownloadImageView view, Object imageUrl);

		public void onBitmapLoaded(SelfDownloadImageView view, Bitmap bitmap);
	}

	protected boolean isPlayingGif() {
		return mIsPlayingGif;
	}

	/**
	 * Plays only when all of these hold: playback is allowed, a bitmap has arrived, nothing is
	 * playing yet, and the cache file exists. init registers this view for frames before play
	 * starts. The result of play becomes both mIsPlayingGif and the return value.
	 */
	protected boolean playGif() {
		boolean playOk = false;
		if (mAllowPlayGif && mSaveBitmap != null && !mIsPlayingGif && mImageTempSavePath != null
			&& new File(mImageTempSavePath).exists()) {
			init();
			playOk = mGifPlayer.play(mImageTempSavePath, true);
			mIsPlayingGif = playOk;
		}
		return playOk;

	}

	public void setGroupTag(String groupTag) {
		this.mGroupTag = groupTag;
	}

	public void setResultScaleType(ScaleType resultScaleType) {
		this.resultScaleType = resultScaleType;
	}

	public void setResultBgColor(int resultBgColor) {
		this.resultBgColor = resultBgColor;
	}

	/**
	 * Marks the image as downloaded after showing it, so a repeat setImageSrcUrl with this URL is
	 * skipped. The scale type and background are applied only if their setters were called.
	 */
	protected void setResultBmp(Bitmap bitmap) {
		onNormalImageDownloaded();
		if (mCircleBitmap) {
			setImageBitmap(BitmapCropUtil.cropCircle(bitmap));
		} else {
			setImageBitmap(bitmap);
		}
		mHasDownloaded = true;

		if (resultScaleType != null) {
			setScaleType(resultScaleType);
		}
		if (resultBgColor != null) {
			setBackgroundColor(resultBgColor);
		}

	}

	/**
	 * Shows a placeholder and clears mHasDownloaded, so the next setImageSrcUrl loads even if the
	 * URL is unchanged.
	 */
	public void setDefaultBmp(Bitmap bitmap, int bgcolor) {
		mHasDownloaded = false;
		setScaleType(ScaleType.CENTER_INSIDE);
		setImageBitmap(bitmap);
		setBackgroundColor(bgcolor);
	}

	/**
	 * Unlike playGif, this sets mAllowPlayGif itself and does not check that the file exists. It
	 * posts the play to a Handler on the calling thread's looper and registers this view for
	 * frames only after play succeeds.
	 */
	public void onStartGif() {
		mAllowPlayGif = mSupportGif;
		if (mSupportGif && mSaveBitmap != null && !mIsPlayingGif && mImageTempSavePath != null) {
			final Handler handler = new Handler();
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (mGifPlayer.play(mImageTempSavePath, true)) {
						init();
						mIsPlayingGif = true;
					} else {
						mIsPlayingGif = false;
					}
				}
			});
		}
	}

	public void onStopGif() {
		// Does nothing when GIFs are not supported, so the player is left untouched.
		if (mSupportGif) {
			mAllowPlayGif = false;
			mIsPlayingGif = false;
			mGifPlayer.stop();
		}
	}

	private void init() {
		mGifPlayer.setListener(this);
	}

	public void reset() {
		if (mSupportGif) {
			onStopGif();
		}
	}

	@Override
	public void onNextBitmapReady(Bitmap bitmap, int bitmapIndex, int count) {
		// When count is 1, playback stops after this frame, and the frame is still shown.
		if (count == 1) {
			onStopGif();
		}

		setImageBitmap(bitmap);
	}

	@Override
	public void onPlayFinish() {
	}

	@Override
	public void onLoop(int count) {
	}

	public ImageDetailViewPagerAdapter.DownloadListener getHasDownloadImageListener() {
		return mHasDownloadImageListener;
	}

	public void setHasDownloadImageListener(ImageDetailViewPagerAdapter.DownloadListener mHasDownloadImageListener) {
		this.mHasDownloadImageListener = mHasDownloadImageListener;
	}
}
