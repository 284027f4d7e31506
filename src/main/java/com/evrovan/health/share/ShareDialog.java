/*
 * Shows a grid of share targets for one IShareable entity. Callers build it through Builder, and
 * the constructor gets the entity's converter once. initView lists each ShareSDK platform whose
 * client is valid, in ShareSDK's sorted order, and can append a copy-link item. A tap reaches
 * handleOnClick through a touch listener. The copy-link item goes to doCopyLink, which may shorten
 * the URL on a background thread first. Any other item goes to doShare, which passes converter
 * output to SharePlatformController. Both paths check the network before dismissing and share one
 * loading dialog.
 */
package com.evrovan.health.share;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.view.ViewHelper;
import com.evrovan.health.R;
import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.base.adapter.BaseViewHolder;
import com.evrovan.health.base.adapter.EasyListAdapter;
import com.evrovan.health.base.widget.LoadingDialog;
import com.evrovan.health.share.converter.IShareEntityConverter;
import com.evrovan.health.share.core.Platform;
import com.evrovan.health.share.core.PlatformActionListener;
import com.evrovan.health.share.core.ShareSDK;
import com.evrovan.health.utils.ClickUtils;
import com.evrovan.widget.SGridView;
import com.evrovan.widget.SImageView;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.ImageViewUtils;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 自定义样式分享dialog，分享到多个平台
 * </p>
 */
public class ShareDialog<T extends IShareable> extends Dialog {
	/**
	 * handleOnClick compares item types with ==, so the copy item must carry this exact constant
	 * instance.
	 */
	private static final String TYPE_COPYLINK = "copy_link";
	/**
	 * handleOnClick does nothing for this type, and initView creates no item with it.
	 */
	private static final String TYPE_SHARESKILL = "share_skill";

	private Handler mHandler = new Handler();
	BaseActivity mActivity;
    private T mEntity;
    private IShareEntityConverter mConverter;
    /**
     * Used both by the tiny-URL fetch in doCopyLink and by SharePlatformController.share in
     * doShare.
     */
    private LoadingDialog mDelayLoadingDialog;
    private boolean mShowCopyLink;
	private View.OnClickListener mOnBeforeShowCopyClickListener;
	private boolean mShowShareSkill;
	private View.OnClickListener mOnShowShareSkillListener;
	private PlatformActionListener mListener;

	private ShareDialog(BaseActivity activity,
                        T shareable,
                        boolean showCopyLink,
                        View.OnClickListener onBeforeShowCopyClickListener,
                        boolean showShareSkill,
                        View.OnClickListener onShowShareSkillListener,
                        PlatformActionListener listener) {
		super(activity, R.style.dialog);
		mActivity = activity;
		mEntity = shareable;
		// Created once, so every platform and the copy path use the same converter for this
		// entity.
		mConverter = shareable.createShareParamConverter();
		mShowCopyLink = showCopyLink;
		mShowShareSkill = showShareSkill;
		mOnShowShareSkillListener = onShowShareSkillListener;
		mOnBeforeShowCopyClickListener = onBeforeShowCopyClickListener;
		mListener = listener;
		mDelayLoadingDialog = new LoadingDialog(mActivity, mHandler);
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share);
		initView();
	}

	private void initView() {
		Platform[] platforms = ShareSDK.getSortedPlatforms();
		List<ShareIconItem> list = new ArrayList<ShareIconItem>();

		// 平台列表
		for (Platform platform : platforms) {
			// Platforms without a valid client are left out of the grid. The cast expects each
			// platform's attached UI object to be a ShareIconItem.
			if (platform.isClientValid()) {
				ShareIconItem item = (ShareIconItem) platform.getSettings().getAttachUIObject();
				list.add(item);
			}

		}

		// 拷贝
		if (mShowCopyLink) {
			// Added after the platform loop, so when present the copy item is always the last
			// cell.
			ShareIconItem cardIconItem = new ShareIconItem();
			cardIconItem.setType(TYPE_COPYLINK);
			cardIconItem.setTitle(mActivity.getString(R.string.share_tab_copy));
			cardIconItem.setShareIcon(mActivity.getResources()
					.getDrawable(R.drawable.read_sm_prompt_fz01));
			list.add(cardIconItem);
		}

		SGridView gridView = (SGridView) findViewById(R.id.gridview_share_dlg);
		gridView.setAdapter(new ShareGridAdapter(mActivity, list));

		findViewById(R.id.ll_share_dlg_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
	}

	/**
	 * The before-copy listener runs first, even when the network check then fails. The dialog is
	 * dismissed only after the network check passes.
	 */
	private void doCopyLink(View v) {
		if (null != mOnBeforeShowCopyClickListener) {
			mOnBeforeShowCopyClickListener.onClick(v);
		}

		final BaseActivity activity = mActivity;
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			ToastUtils.show(activity, activity.getString(R.string.network_no_alert));
			return;
		}
		dismiss();
		
		if(mConverter.needTinyUrl(mEntity)) {
			// 获取tinyurl，此处限定切换线程
			new AsyncTask<Void, Void, String>() {
				@Override
				protected void onPreExecute() {
					mDelayLoadingDialog.showLoading();
				}
				
				@Override
				protected String doInBackground(Void... params) {
					// Runs off the UI thread. A null or empty short URL falls back to the full
					// one. Example: if TinyUrlApi returns "", the original URL is copied.
					String url = mConverter.getUrl(mEntity);
					String tinyUrl = TinyUrlApi.getTinyUrl(mActivity, url);
					return TextUtils.isEmpty(tinyUrl) ? url : tinyUrl;
				}
				
				// Runs on the UI thread, so the loading dialog is hidden and the clipboard written
				// there.
				protected void onPostExecute(String tinyUrl) {
					mDelayLoadingDialog.dismissLoading();
					copyLink(tinyUrl);
					ToastUtils.show(mActivity, R.string.copy_to_clipboard_succeed);
				}
			}.execute();
		} else {
			copyLink(mConverter.getUrl(mEntity));
			ToastUtils.show(mActivity, R.string.copy_to_clipboard_succeed);
		}
	}
	
	/**
	 * Uses the older android.text ClipboardManager. Exceptions are printed and Errors are dropped,
	 * so a failed copy never propagates to the caller.
	 */
	private void copyLink(String text) {
		try {
			ClipboardManager clipboardManager = (ClipboardManager) mActivity
					.getSystemService(BaseActivity.CLIPBOARD_SERVICE);
			clipboardManager.setText(text);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			// ignored
		}
	}

	/**
	 * No network means a toast and no dismiss, so the user can retry from the same grid. The
	 * converter builds parameters for this platform's name.
	 */
	private void doShare(Platform platform) {
		final BaseActivity activity = mActivity;
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			ToastUtils.show(activity, activity.getString(R.string.network_no_alert));
			return;
		}
		dismiss();

        SharePlatformController.share(mActivity, mDelayLoadingDialog, platform, mConverter.convert(platform.getName(), mEntity), mListener);
	}

	/**
	 * Copy link stays hidden unless setOnBeforeCopyLinkClickListener is given true. The share
	 * listener stays null unless set, and null is what reaches SharePlatformController.
	 */
	public static class Builder<T extends IShareable> {
		private BaseActivity mActivity;
        private T mEntity;
		private boolean mShowCopyLink;
		private View.OnClickListener mOnBeforeShowCopyClickListener;
		private boolean mShowShareSkill;
		private View.OnClickListener mOnShowShareSkillClickListener;
		private PlatformActionListener mPlatformActionListener;

		public Builder(BaseActivity activity, T entity) {
			mActivity = activity;
			mEntity = entity;
		}
		
		/**
		 * 设置是否显示复制按钮，点击之前回调
		 */
		public Builder setOnBeforeCopyLinkClickListener(
				boolean showLink, View.OnClickListener callback) {
			mShowCopyLink = showLink;
			mOnBeforeShowCopyClickListener = callback;
			return this;
		}

		/**
		 * 分享完成回调
		 */
		public Builder setOnPlatformShareActionListener(PlatformActionListener listener) {
			mPlatformActionListener = listener;
			return this;
		}
		
		/**
		 * The entity's converter is created inside the constructor here, so build needs a non-null
		 * entity.
		 */
		public ShareDialog<T> build() {
			return new ShareDialog<T>(
					mActivity, mEntity, mShowCopyLink, mOnBeforeShowCopyClickListener,
					mShowShareSkill, mOnShowShareSkillClickListener,
					mPlatformActionListener);
		}
	}

	class ShareGridAdapter extends EasyListAdapter<ShareIconItem> {

        public ShareGridAdapter(Context context,
                List<ShareIconItem> list) {
            super(context, list);
        }

        /**
         * ClickUtils.isFastClick guards against repeated taps: a fast tap shows a toast and does
         * nothing. Any type other than the two constants is used as a ShareSDK platform name.
         */
        private void handleOnClick(View view, ShareIconItem item) {
            if (!ClickUtils.isFastClick()) {
                if (item.getType() == TYPE_COPYLINK) {
                    doCopyLink(view);
                } else if (item.getType() == TYPE_SHARESKILL) {
                } else {
                    doShare(ShareSDK.getPlatform(item.getType()));
                }
            } else {
                ToastUtils.show(mActivity, R.string.click_too_frequently);
            }
        }

        @Override
        protected BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
            return new BaseViewHolder(context, parent, R.layout.adapter_share_icon) {
                // Icon alpha on the 0–255 scale while pressed; normalState restores 255.
                private static final int ALPHA_CLICK = 77;

                @Override
                public void onBindViewHolder(final int position) {
                    final ShareIconItem item = (ShareIconItem) ShareGridAdapter.this.getItem(position);

                    final SImageView iv = (SImageView) get(R.id.iv_share_item_icon);
                    final STextView tv = (STextView) get(R.id.tv_share_item_title);

                    /** update item views */
                    tv.setText(item.getTitle());
                    iv.setImageDrawable(item.getShareIcon());

                    getConvertView().setOnTouchListener(new View.OnTouchListener() {

                        void alphaState() {
                            ImageViewUtils.setAlpha(iv, ALPHA_CLICK);
                            ViewHelper.setAlpha(tv, 0.7f);
                        }

                        void normalState() {
                            ImageViewUtils.setAlpha(iv, 255);
                            ViewHelper.setAlpha(tv, 1.0f);
                        }

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // This touch listener replaces a click listener. It consumes every
                            // event and acts on ACTION_UP only when the finger is released
                            // inside the item.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    alphaState();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    // Dimming follows the finger, so the user can see whether
                                    // letting go will count as a tap.
                                    if (event.getX() > 0 && event.getX() < v.getWidth() &&
                                            event.getY() > 0 && event.getY() < v.getHeight()) {
                                        alphaState();
                                    } else {
                                        normalState();
                                    }
                                    break;
                                case MotionEvent.ACTION_CANCEL:
                                    normalState();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    normalState();
                                    if (event.getX() >= 0 && event.getX() < v.getWidth() &&
                                            event.getY() >= 0 && event.getY() < v.getHeight()) {
                                        // The title TextView is passed as the view, so a
                                        // before-copy listener receives the tv, not the whole
                                        // cell.
                                        handleOnClick(tv, item);
                                    }
                                    break;
                            }
                            return true;
                        }
                    });
                }

            };
        }
    }
}
