/*
 * Bridges JavaScript running in a WebView page to the hosting activity: page script calls the
 * methods marked as JavaScript interfaces, passing plain strings or JSON. Each method either
 * returns a value directly or does the work and later reports back by running a named script
 * function through callbackJs. The WebView invokes these methods off the main thread, so any work
 * on views, dialogs or activities is posted with runOnUiThread or the handler. Sharing goes
 * through share dialogs or the share controller. Two listener classes turn share outcomes into the
 * numeric codes 1, 2 and 3 for the page.
 */
package com.evrovan.health.base;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.evrovan.health.R;
import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.app.DeviceIdentity;
import com.evrovan.health.base.widget.LoadingDialog;
import com.evrovan.health.offline.HtmlResourceRewriter;
import com.evrovan.health.read.ReadDataManager;
import com.evrovan.health.read.ReadShareListener;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.activity.CommentWindowListener;
import com.evrovan.health.read.activity.DetailPreViewActivity;
import com.evrovan.health.read.activity.ReadCommonWebActivity;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.read.cache.ChannelDao;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.search.SearchActivity;
import com.evrovan.health.share.DefaultSharePlatformActionListener;
import com.evrovan.health.share.ShareDialog;
import com.evrovan.health.share.SharePlatformController;
import com.evrovan.health.share.core.AbsWeixinPlatform;
import com.evrovan.health.share.core.Platform;
import com.evrovan.health.share.core.PlatformRegistryException;
import com.evrovan.health.share.core.QQPlatform;
import com.evrovan.health.share.core.QZonePlatform;
import com.evrovan.health.share.core.ShareParams;
import com.evrovan.health.share.core.ShareSDK;
import com.evrovan.health.share.core.SinaWeiboPlatform;
import com.evrovan.health.utils.AesEncryptor;
import com.evrovan.health.utils.FileUtils;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.util.BitmapCropUtil;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.PackageUtils;
import com.taltevel.common.util.ToastUtils;
import com.taltevel.common.imagecache.CacheKeyUtil;
import com.taltevel.common.imagecache.ImageErrorCallback;
import com.taltevel.common.imagecache.ImageException;
import com.taltevel.common.imagecache.ImageLoadCallback;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.ImageSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound to one activity and its WebView for its whole life. Every callback targets that WebView,
 * and features that only some screens support check the activity's type at call time.
 */
class JSInvokerImpl implements JSInvoker {

	/**
	 * JSON keys read from the comment requests and from the image-viewer request.
	 */
	private static final String COMMENT_TOPICID = "topicId";
	private static final String COMMENT_NICKNAME = "replyNickname";
	private static final String COMMENT_REPLYID = "replyId";
	private static final String COMMENT_SID = "sid";
	private static final String PHOTO_INDEX = "index";
	private static final String PHOTO_URLS = "array";

	/**
	 * Codes sent back to page script in the "result" field after a share attempt.
	 */
	private static final int SHARE_RESULT_SUCCESS = 1;
	private static final int SHARE_RESULT_FAILED = 2;
	private static final int SHARE_RESULT_CANCEL = 3;

	private BaseActivity mActivity;
	private WebView mWebView;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built this object.
	 * It is used for the all-comments switch and is handed to the loading dialog during platform
	 * shares.
	 */
	private Handler mHandler;

	public JSInvokerImpl(BaseActivity activity, WebView webView) {
		mActivity = activity;
		mWebView = webView;
		mHandler = new Handler();
	}

	@Override
	@JavascriptInterface
	public String getVersionCode() {
		// Concatenating with an empty string turns the numeric version code into the string the
		// page receives.
		return PackageUtils.getVersionCode(mActivity) + "";
	}

	@Override
	@JavascriptInterface
	public String getSystemInfo() {
		return Build.VERSION.RELEASE;
	}

	@Override
	@JavascriptInterface
	public String getMid() {
		return DeviceIdentity.getMid();
	}

	@Override
	@JavascriptInterface
	public String getEntryptMid() {
		String encryMid = "";

		// Any encryption failure is swallowed, so the page gets an empty string rather than an
		// exception.
		try {
			encryMid = AesEncryptor.getInstance().encrypt(DeviceIdentity.getMid());
		} catch (Exception e) {
		}

		return encryMid;
	}

	@Override
	@JavascriptInterface
	public void showToast(String msg) {
		ToastUtils.show(mActivity, msg);
	}

	@Override
	@JavascriptInterface
	public String getEncryptStr(String origin) {
		String encryMid = "";

		try {
			// As with the device id, a failure leaves the page with an empty string.
			encryMid = AesEncryptor.getInstance().encrypt(origin);
		} catch (Exception e) {
		}

		return encryMid;
	}

	@Override
	@JavascriptInterface
	public void finishPage() {
		// finish must run on the UI thread because this method is entered from the WebView's
		// bridge thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.finish();
			}
		});
	}

	@Override
	@JavascriptInterface
	public void weixin_openImageList(String data) {
		SogouLog.info(data);

		try {
			JSONObject jsonObject = new JSONObject(data);
			// optInt gives 0 when the index key is missing, so the viewer then opens at the first
			// image.
			final int index = jsonObject.optInt(PHOTO_INDEX);
			final ArrayList<String> urls = new ArrayList<>();
			JSONArray jsonArray = jsonObject.optJSONArray(PHOTO_URLS);

			if (jsonArray != null) {
				int count = jsonArray.length();

				for (int i = 0; i < count; i++) {
					String url = jsonArray.optString(i);

					// Empty entries are dropped. Entries that isLocalUrl reports as local are
					// passed through restoreImages before being collected.
					if (!TextUtils.isEmpty(url)) {
						if (HtmlResourceRewriter.isLocalUrl(url)) {
							url = HtmlResourceRewriter.restoreImages(url);
						}

						urls.add(url);
					}
				}
			}

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An empty list, whether from a missing array or from all-empty entries, shows
					// a failure toast instead of opening the viewer.
					if (urls.size() > 0) {
						DetailPreViewActivity.gotoActivity(mActivity, urls, index);
					} else {
						ToastUtils.show(mActivity, R.string.read_zoom_open_jsinvoker_fail);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	@JavascriptInterface
	public void openSearchPage(String keyword) {
		SearchActivity.gotoActivity(mActivity, UrlConfig.SearchScope.ARTICLE, keyword);
	}

	@Override
	@JavascriptInterface
	public void shareToView(final String jsonString) {
		// Parsing happens inside the UI runnable, so its own catch handles both malformed JSON and
		// dialog errors.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jo = new JSONObject(jsonString);
					// The shared link is the WebView's current URL, not a JSON field. The title,
					// desc and logo keys fill the title, text and image.
					ShareParams params = parseShareParamsFromJsonBySearchResult(jo);
					params.setFromWapDialogShare(true);

					ShareDialog.Builder<ShareParams> builder = new ShareDialog.Builder<ShareParams>(mActivity, params);
					// The copy-link option is always enabled for this dialog.
					builder.setOnBeforeCopyLinkClickListener(true, null).setOnPlatformShareActionListener(new ShareResultListener(null)).build().show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	@JavascriptInterface
	public void subscribeKeyWord(String data, String callbackId) {
		try {
			JSONObject jo = new JSONObject(data);
			int id = jo.optInt("id");
			// Only an isSubscribe value of exactly 1 means subscribe. Any other value, including a
			// missing key, means unsubscribe.
			boolean flag = jo.optInt("isSubscribe") == 1;
			String str = jo.optString("name");

			// Names matching a fixed (undraggable) channel get only a toast, and no callback is
			// sent to the page.
			if (isEditedWord(str)) {
				ToastUtils.show(mActivity, R.string.no_cancel_sub, Toast.LENGTH_SHORT);
			} else {
				// Subscribing is refused once 32 channels are already selected, and this is
				// reported as result 0. Unsubscribing has no limit.
				if (flag && ChannelDao.getSelectedCount() >= 32) {
					int result = 0;
					JSONObject retJo = new JSONObject();
					retJo.put("result", result);
					callbackJs(callbackId, retJo);

					ToastUtils.show(mActivity, R.string.channel_maxcount);
				} else {
					// Result 1 means subscribed and -1 unsubscribed. The channel id and the
					// direction are stored in ReadDataManager before the page is told.
					int result = flag ? 1 : -1;

					ReadDataManager.getInstance().setCurrentIndex(id);
					ReadDataManager.getInstance().setChanged(flag);

					JSONObject retJo = new JSONObject();
					retJo.put("result", result);
					callbackJs(callbackId, retJo);

					ToastUtils.show(mActivity, flag ? R.string.channel_select : R.string.channel_unselect);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the name exactly against each undraggable channel's name. A null channel list
	 * counts as no match.
	 */
	private boolean isEditedWord(String str) {
		ArrayList<ChannelEntity> editedWords = ChannelDao.getUndraggableChannels();

		if (editedWords != null) {
			for (ChannelEntity word : editedWords) {
				if (str.equals(word.getName())) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	@JavascriptInterface
	public void weixin_openWeixinNews(String data) {
		SogouLog.info(data);

		final NewsEntity news;

		try {
			// A parse failure returns without any toast or navigation. A null result from
			// parseNews instead shows the link-error toast on the UI thread.
			JSONObject jo = new JSONObject(data);
			news = NewsEntity.FACTORY.parseNews(jo);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (news != null) {
					ReadSource readSource = mActivity instanceof ReadDetailActivity ? ReadSource.ReadDetail : ReadSource.ReadDetail;
					ReadDetailActivity.gotoActivity(mActivity, news, readSource);
				} else {
					ToastUtils.show(mActivity, R.string.error_link_tip);
				}
			}
		});
	}

	@Override
	@JavascriptInterface
	public void weixin_openGZH(String data) {
	}

	@Override
	@JavascriptInterface
	public void weixin_openUrl(final String url) {
		// The URL is passed unchanged to the common web screen.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ReadCommonWebActivity.gotoActivity(mActivity, url);
			}
		});
	}

	@Override
	@JavascriptInterface
	public void weixin_isSubscribeGZH(String data, String callbackId) {
	}

	@Override
	@JavascriptInterface
	public void weixin_subscribeGZH(String data, String callbackId) {
	}

	@Override
	@JavascriptInterface
	public void weixin_unSubscribeGZH(String data, String callbackId) {
	}

	@Override
	@JavascriptInterface
	public void weixin_loadImg(String options, final String callbackId) {
		SogouLog.info("weixin_loadImg start, jsonString = " + options);

		try {
			JSONObject jo = new JSONObject(options);

			// Width and height are only logged. The url alone drives the load.
			final String url = jo.optString("url");
			int width = jo.optInt("width");
			int height = jo.optInt("height");

			SogouLog.info("weixin_loadImg start, width = " + width + ", height = " + height + ", url = " + url);

			// Both interception hooks return true and deliver the image to the page as base64 with
			// status 1. Load errors go to the ImageErrorCallback given to into.
			ImageLoader.load(url).errorHandler(new ImageLoadCallback() {

				@Override
				public boolean interceptBitmap(final Bitmap bitmap, ImageSource source) {
					// File reading and base64 encoding are moved off the calling thread with
					// LocalAsync.
					LocalAsync.execute(new Runnable() {

						@Override
						public void run() {
							boolean handle = false;
							// 优先读取磁盘缓存中的原始字节，失败时再编码 Bitmap
							String cacheKey = CacheKeyUtil.getCacheKey(url);
							// Looks for the loader's disk-cache file, named from the URL's cache
							// key plus a ".0" suffix. When that file exists, the page gets the
							// stored bytes rather than a re-encoded bitmap.
							File file = new File(FileUtils.getImageCacheDir() + cacheKey + ".0");

							if (file.exists()) {
								try {
									byte[] data = org.apache.commons.io.FileUtils.readFileToByteArray(file);
									String base64Data = Base64.encodeToString(data, Base64.DEFAULT);
									JSONObject jsonObject = createLoadImgResultJo(1, url, base64Data);
									callbackJs(callbackId, jsonObject);
									handle = true;
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							// Falls back to encoding the decoded bitmap when the cache file is
							// absent or could not be read.
							if (!handle) {
								SogouLog.init();
								String base64Data = BitmapCropUtil.encodeBitmap(bitmap);
								JSONObject jsonObject = createLoadImgResultJo(1, url, base64Data);
								callbackJs(callbackId, jsonObject);
							}
						}
					});

					return true;
				}

				@Override
				public boolean interceptFileDescriptor(FileDescriptor fd) {
					SogouLog.init();
					// Reads the whole descriptor into memory. The stream is closed in finally, and
					// any error from close is ignored.
					FileInputStream fis = new FileInputStream(fd);
					try {
						byte[] data = org.apache.commons.io.IOUtils.toByteArray(fis);
						String base64Data = Base64.encodeToString(data, Base64.DEFAULT);
						JSONObject jsonObject = createLoadImgResultJo(1, url, base64Data);
						callbackJs(callbackId, jsonObject);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							fis.close();
						} catch (Throwable e) {
						}
					}
					return true;
				}

			}).into(new ImageErrorCallback() {

				@Override
				public void onError(String url, ImageException e) {
					// Failures report status 0 with no result field, because createLoadImgResultJo
					// leaves out an empty result.
					JSONObject jsonObject = createLoadImgResultJo(0, url, null);
					callbackJs(callbackId, jsonObject);
					SogouLog.info("load img error, errorType = " + e);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	@JavascriptInterface
	public void checkPlatformValid(String type, String callbackId) {
		try {
			boolean isSupport = ShareSDK.supportPlatform(type);
			// getPlatform is only called for supported types, so an unsupported type reports 0 for
			// both flags without a lookup.
			boolean isValid = isSupport ? ShareSDK.getPlatform(type).isClientValid() : false;

			JSONObject jo = new JSONObject();
			jo.put("isSupport", isSupport ? 1 : 0);
			jo.put("isValid", isValid ? 1 : 0);
			callbackJs(callbackId, jo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	@JavascriptInterface
	public void openShareDialog(final String options, final String callbackId) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jo = new JSONObject(options);
					// A showCopyLink value greater than 0 enables the copy-link option. A missing
					// key or 0 leaves it off.
					boolean needCopy = jo.optInt("showCopyLink") > 0;
					ShareParams params = parseShareParamsFromJson(jo);

					ShareDialog.Builder<ShareParams> builder = new ShareDialog.Builder<>(mActivity, params);
					// The callback id goes to the listener so the share outcome reaches the page.
					builder.setOnBeforeCopyLinkClickListener(needCopy, null).setOnPlatformShareActionListener(new ShareResultListener(callbackId))
							.build().show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	@JavascriptInterface
	public void shareToPlatform(final String options, final String callbackId) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jo = new JSONObject(options);
					String platformType = jo.optString("platformType");
					// A PlatformRegistryException from anywhere in this block is reported as
					// result 2, as are JSON errors and any other exception.
					Platform platform = ShareSDK.getPlatform(platformType);

					// When the client app is not usable, the helper has already shown a toast and
					// nothing is sent back to the page.
					if (!checkIfHaveClientAndShowToast(platform)) {
						NewsEntity newsEntity = null;
						ShareParams params = null;
						// On the article detail screen, the share uses per-platform text and
						// carries that screen's news entity to the listener. Other screens use the
						// plain field mapping with a null entity.
						if (mActivity instanceof ReadDetailActivity) {
							newsEntity = ((ReadDetailActivity) mActivity).getmNewsEntity();
							params = parseShareParamsFromJsonByDetailWap(jo, platformType);
						} else {
							params = parseShareParamsFromJson(jo);
						}

						// When offline, only a toast is shown and no result is sent back.
						if (!NetworkUtils.isNetworkAvailable(mActivity)) {
							ToastUtils.show(mActivity, mActivity.getString(R.string.network_no_alert));
						} else {
							SharePlatformController.share(mActivity, new LoadingDialog(mActivity, mHandler), platform, params, new NewsShareCallback(
									callbackId, newsEntity));
						}
					}
				} catch (PlatformRegistryException e) {
					e.printStackTrace();
					callbackJs(callbackId, createIntResultJo(SHARE_RESULT_FAILED));
				} catch (JSONException e) {
					e.printStackTrace();
					callbackJs(callbackId, createIntResultJo(SHARE_RESULT_FAILED));
				} catch (Exception e) {
					e.printStackTrace();
					callbackJs(callbackId, createIntResultJo(SHARE_RESULT_FAILED));
				}
			}
		});
	}

	@SuppressWarnings({ "rawtypes" })
	private boolean checkIfHaveClientAndShowToast(Platform platform) {
		boolean isNoInstall = false;

		if (!platform.isClientValid()) {
			if (platform instanceof AbsWeixinPlatform) {
				ToastUtils.show(mActivity, mActivity.getString(R.string.install_alert_weixin), Toast.LENGTH_SHORT);
			} else if (platform instanceof QQPlatform || platform instanceof QZonePlatform) {
				ToastUtils.show(mActivity, mActivity.getString(R.string.install_alert_qq), Toast.LENGTH_SHORT);
			} else if (platform instanceof SinaWeiboPlatform) {
				ToastUtils.show(mActivity, mActivity.getString(R.string.install_alert_weibo), Toast.LENGTH_SHORT);
			}
			isNoInstall = true;
		}

		return isNoInstall;
	}

	@Override
	@JavascriptInterface
	public void weixin_onGetReportUri(String sourceUrl, String reportUrl) {
		SogouLog.info("weixin_onGetReportUri, newsUrl = " + sourceUrl + ", reportUrl = " + reportUrl);
		// 缓存上报链接
		UrlConfig.cacheUrl(sourceUrl, reportUrl);
	}

	@Override
	@JavascriptInterface
	public void weixin_openAllComment(String jsonString) {
		// Only the article detail screen has an all-comments view; on other hosts the call does
		// nothing.
		if (mActivity instanceof ReadDetailActivity) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					((ReadDetailActivity) mActivity).switchToCommentAllFragment();
				}
			});
		}
	}

	@Override
	@JavascriptInterface
	public void weixin_openSubmitComment(String jsonString) {
		try {
			JSONObject jo = new JSONObject(jsonString);
			// optString yields an empty string when sid is missing, and that value is passed on as
			// is.
			String sid = jo.optString(COMMENT_SID);

			// Hosts implementing CommentWindowListener open the write window. Other hosts only log
			// a warning.
			if (mActivity instanceof CommentWindowListener) {
				((CommentWindowListener) mActivity).showWriteCommentWindow(sid);
			} else {
				SogouLog.warn("not support write comment : " + mActivity);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	@JavascriptInterface
	public void weixin_replyComment(String jsonString) {
		try {
			JSONObject jo = new JSONObject(jsonString);
			// optLong yields 0 for a missing topic or reply id.
			long topicId = jo.optLong(COMMENT_TOPICID);
			long replyId = jo.optLong(COMMENT_REPLYID);
			String replyNickname = jo.optString(COMMENT_NICKNAME);

			if (mActivity instanceof CommentWindowListener) {
				((CommentWindowListener) mActivity).showReplyCommentWindow(topicId, replyId, replyNickname);
			} else {
				SogouLog.warn("not support write comment : " + mActivity);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	@JavascriptInterface
	@Deprecated
	public void weixin_onGetSid(String sid, String callbackId) {
	}

	@Override
	@JavascriptInterface
	public void isSubscribeKeyWord(String data, String callbackId) {
		try {
			JSONObject jo = new JSONObject(data);
			String id = jo.optString("id");
			// The stored select state is returned unchanged as the result, so the page sees
			// whatever codes ChannelDao uses.
			int subType = ChannelDao.getSelectState(id);

			SogouLog.debugWithTag("xiaoming", "subType = " + subType);

			JSONObject retJo = new JSONObject();
			retJo.put("result", subType);
			callbackJs(callbackId, retJo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	@JavascriptInterface
	public void articleUseful() {

	}

	@Override
	@JavascriptInterface
	public void articleUseless() {
		 // Skips the call when the host is not the detail screen or is already finishing or
		 // destroyed.
		 if (mActivity instanceof ReadDetailActivity && !mActivity.isFinishOrDestroy()) {
			 mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					((ReadDetailActivity)mActivity).articleUseless();
				}
			});
		}
	}

	/**
	 * Sends a JSON result to page script unless the activity is finishing or destroyed. The
	 * callback name is inserted as a function name; for example, callbackId "cb42" with
	 * {"result":1} loads javascript:cb42({"result":1}).
	 */
	private void callbackJs(final String callbackId, final JSONObject result) {
		if (!mActivity.isFinishOrDestroy()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// loadUrl must run on the UI thread, which is why the call is posted there.
					mWebView.loadUrl("javascript:" + callbackId + "(" + result.toString() + ")");
				}
			});
		}
	}

	/**
	 * The string overload inserts result verbatim, so the caller must pass a valid script
	 * expression, such as quoted text.
	 */
	private void callbackJs(final String callbackId, final String result) {
		if (!mActivity.isFinishOrDestroy()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl("javascript:" + callbackId + "(" + result + ")");
				}
			});
		}
	}

	/**
	 * Puts the flag as the string "1" or "0", unlike createIntResultJo, which stores a number.
	 */
	private JSONObject createBooleanResultJo(boolean flag) {
		JSONObject jo = new JSONObject();

		try {
			jo.put("result", flag ? "1" : "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jo;
	}

	/**
	 * Status 1 marks a loaded image and 0 a failure. The result key is added only when the base64
	 * text is non-empty.
	 */
	private JSONObject createLoadImgResultJo(int status, String url, String result) {
		JSONObject jo = new JSONObject();

		try {
			jo.put("status", status);
			jo.put("url", url);

			if (!TextUtils.isEmpty(result)) {
				jo.put("result", result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jo;
	}

	/**
	 * Wraps the share codes 1, 2 or 3 in a "result" field.
	 */
	private JSONObject createIntResultJo(int result) {
		JSONObject jo = new JSONObject();

		try {
			jo.put("result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jo;
	}
	
	//详情页享受不同的分享内容和图片
	private ShareParams parseShareParamsFromJsonByDetailWap(final JSONObject jo, String platformType) {
		// The first three listed platform types get both title and text. The fourth puts the
		// article text in the title slot. Every other type gets one combined text; for example,
		// text "A" and title "B" become 【A】（分享自B）.
		String url = jo.optString("url");
		String title = jo.optString("title");
		String text = jo.optString("text");
		String imgUrl = jo.optString("imgUrl");
		boolean needTinyUrl = jo.optBoolean("needTinyUrl");
		ShareParams params = new ShareParams();
		params.setUrl(url);
		// getDetailShareImageUrl casts the activity to the detail screen, so it must only be
		// reached from the detail-screen branch of shareToPlatform.
		imgUrl = getDetailShareImageUrl(imgUrl);
		params.setImageUrl(imgUrl);
		if (platformType.equals("wechat") || platformType.equals("qq") || platformType.equals("qzone")) {
				params.setTitle(title);
				params.setText(text);
		}
		else if (platformType.equals("moments")) {
			params.setTitle(text);
		} else {
				params.setText(String.format("【%s】（分享自%s）", text, title));
		}
		// optBoolean gives false when needTinyUrl is missing.
		params.setNeedTinyUrl(needTinyUrl);
		return params;
	}

	private ShareParams parseShareParamsFromJson(JSONObject jo) {
		// Fields are copied as given. Missing keys become empty strings, and false for
		// needTinyUrl.
		String url = jo.optString("url");
		String title = jo.optString("title");
		String text = jo.optString("text");
		String imgUrl = jo.optString("imgUrl");
		boolean needTinyUrl = jo.optBoolean("needTinyUrl");

		ShareParams params = new ShareParams();
		params.setUrl(url);
		params.setTitle(title);
		params.setText(text);
		params.setImageUrl(imgUrl);
		params.setNeedTinyUrl(needTinyUrl);

		return params;
	}
	
	@Nullable
	private String getDetailShareImageUrl(String imgUrl) {
		String DEFAULT_IMG_URL = "http://img.example/icon/health_topic.jpg"; 
		// Fallback order: the page's image, then the detail screen's own image, then the fixed
		// default. A non-empty page value is never replaced.
		String detailImageUrl = ((ReadDetailActivity) mActivity).getDetailImageUrl();
		if (TextUtils.isEmpty(imgUrl)) {
			if (!TextUtils.isEmpty(detailImageUrl)) {
				imgUrl = detailImageUrl;
			}else{
				imgUrl = DEFAULT_IMG_URL;
			}
			
		}
		return imgUrl;
	}

	private ShareParams parseShareParamsFromJsonBySearchResult(JSONObject jo) {
		String title = jo.optString("title");
		String text = jo.optString("desc");
		String imgUrl = jo.optString("logo");

		ShareParams params = new ShareParams();
		// The current page URL is shared, and short-link conversion is always requested.
		params.setUrl(mWebView.getUrl());
		params.setTitle(title);
		params.setText(text);
		params.setImageUrl(imgUrl);
		params.setNeedTinyUrl(true);

		return params;
	}

	/**
	 * Runs ReadShareListener's handling for the news entity first, which may be null off the
	 * detail screen, then reports code 1, 2 or 3 to the page.
	 */
	private class NewsShareCallback extends ReadShareListener {

		private String callbackId;

		public NewsShareCallback(String callbackId, NewsEntity newsEntity) {
			super(newsEntity);
			// Kept so each outcome callback can address the script function that started the
			// share.
			this.callbackId = callbackId;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void onCancel(Platform platform, int action) {
			super.onCancel(platform, action);
			// Cancellation maps to code 3.
			callbackJs(callbackId, createIntResultJo(SHARE_RESULT_CANCEL));
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
			super.onComplete(platform, action, hashMap);
			// Completion maps to code 1.
			callbackJs(callbackId, createIntResultJo(SHARE_RESULT_SUCCESS));
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void onError(Platform platform, int action, int errorcode, String errorMsg) {
			super.onError(platform, action, errorcode, errorMsg);
			// Errors and exceptions both map to code 2.
			callbackJs(callbackId, createIntResultJo(SHARE_RESULT_FAILED));
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void onException(Platform platform, int action, Throwable throwable) {
			super.onException(platform, action, throwable);
			callbackJs(callbackId, createIntResultJo(SHARE_RESULT_FAILED));
		}
	}

	/**
	 * Same outcome-to-code mapping as NewsShareCallback, but built on the default platform
	 * listener. The share dialogs use it.
	 */
	private class ShareResultListener extends DefaultSharePlatformActionListener {

		private String callbackId;

		public ShareResultListener(String callbackId) {
			this.callbackId = callbackId;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void onCancel(Platform platform, int action) {
			super.onCancel(platform, action);
			// Cancel, complete, error and exception send codes 3, 1, 2 and 2, each after the base
			// listener has run.
			callbackJs(callbackId, createIntResultJo(SHARE_RESULT_CANCEL));
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
			super.onComplete(platform, action, hashMap);
			callbackJs(callbackId, createIntResultJo(SHARE_RESULT_SUCCESS));
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void onError(Platform platform, int action, int errorcode, String errorMsg) {
			super.onError(platform, action, errorcode, errorMsg);
			callbackJs(callbackId, createIntResultJo(SHARE_RESULT_FAILED));
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void onException(Platform platform, int action, Throwable throwable) {
			super.onException(platform, action, throwable);
			callbackJs(callbackId, createIntResultJo(SHARE_RESULT_FAILED));
		}
	}

}
