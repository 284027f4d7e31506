/*
 * Declares the operations a page shown in a WebView can ask the app to perform, such as sharing,
 * opening pages and comments, subscribing, showing toasts and returning version, system or id
 * strings. Several operations take a method string next to their param. Instances come from
 * JSInvokerFactory.
 */
package com.evrovan.health.base;

import android.webkit.JavascriptInterface;

public interface JSInvoker {

	/**
	 * Fixed name for this contract, available to whatever code registers an implementation with a
	 * WebView.
	 */
	public static final String API_NAME = "JSInvoker";

	@JavascriptInterface
	public void shareToPlatform(
			String title,String content);

	@Deprecated
	void weixin_onGetSid(String method, String param);

	void weixin_loadImg(String method, String param);

	@JavascriptInterface
	void shareToView(String param);

	void weixin_openGZH(String param);

	void weixin_subscribeGZH(String method, String param);

	void weixin_unSubscribeGZH(String method, String param);

	void checkPlatformValid(String platform, String method);

	void weixin_isSubscribeGZH(String platform, String method);

	String getVersionCode();

	String getEncryptStr(String param);

	@JavascriptInterface
	public String getMid();

	void openSearchPage(String param);

	@JavascriptInterface
	void articleUseless();

	@JavascriptInterface
	void articleUseful();

	void showToast(String param);

	String getSystemInfo();

	void openShareDialog(String method, String param);

	@JavascriptInterface
	void subscribeKeyWord(String method, String param);

	@JavascriptInterface
	void isSubscribeKeyWord(String method, String param);

	void finishPage();

	void weixin_openUrl(String url);

	String getEntryptMid();

	void weixin_openAllComment(String url);

	void weixin_openSubmitComment(String url);

	void weixin_onGetReportUri(String param, String method);

	void weixin_replyComment(String param);

	void weixin_openWeixinNews(String param);

	void weixin_openImageList(String param);

}
