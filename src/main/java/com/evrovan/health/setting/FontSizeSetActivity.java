/*
 * Lets the user choose the article font size while previewing it. The saved level is read from
 * AppPrefs, applied to the preview WebView through WebTextSizer and shown on the FontSizeSetView
 * slider. Each change reported by the slider is saved back to AppPrefs and applied to the WebView,
 * so the stored setting and the preview always hold the same level. The preview page is loaded
 * from bundled assets after the initial size is set.
 */
package com.evrovan.health.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;

public class FontSizeSetActivity extends SwipeBackActivity {

	private WebView mWebView;
	
	public static void gotoActivity(Context context){
		if(context != null){
			context.startActivity(new Intent(context, FontSizeSetActivity.class));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_fontset);

		initView();
	
	}
	
	private void initView(){
		TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
		new TitleBarBuilder(this, titleBar).showBackButton().setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		}).setTitle(getString(R.string.setting_article_font_size));
		
		// The WebView must be found before the size is applied below and before the listener can
		// fire.
		mWebView = (WebView) findViewById(R.id.webview);
		
		//Set default
		FontSizeSetView changeFontSizeView = (FontSizeSetView) findViewById(R.id.change_font_size_view);
		int fontSize = AppPrefs.getInstance().getArticleContentFontSize();
		WebTextSizer.setTextSizeLevel(mWebView, fontSize);
		// setDefaultFontSize only moves the slider and does not invoke the listener, so restoring
		// the saved level does not write it back.
		changeFontSizeView.setDefaultFontSize(fontSize);
		changeFontSizeView.setOnFontSizeChangeListener(new FontSizeSetView.OnFontSizeChangeListener() {
			@Override
			public void onFontSizeChanged(int fontSize) {
				// The level is stored before the preview is updated, so it is kept even if the
				// WebView update fails.
				AppPrefs.getInstance().setArticleContentFontSize(fontSize);
				WebTextSizer.setTextSizeLevel(mWebView, fontSize);
			}
		});
		
		loadResourceFromAsserts();
	}
	
	private void exit(){
		finish();
	}
	
	private void loadResourceFromAsserts() {
	    mWebView.loadUrl("file:///android_asset/setting/adjustfont.html");
	}
}
