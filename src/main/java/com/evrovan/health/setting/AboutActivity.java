/*
 * Shows the about screen: a title bar whose back button finishes the activity, a label with the
 * app version, and a WebView with a page bundled in the app's assets.
 */
package com.evrovan.health.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.evrovan.health.R;
import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.widget.STextView;

public class AboutActivity extends SwipeBackActivity{

	private WebView mWebView;
	
	/**
	 * A null context is ignored, so no activity starts.
	 */
	public static void gotoActivity(Context context){
		if(context != null){
			context.startActivity(new Intent(context, AboutActivity.class));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);

		init();
	
	}
	
	private void init(){
		TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
		new TitleBarBuilder(this, titleBar).showBackButton().setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		}).setTitle(getString(R.string.setting_about));

        STextView versionTv = (STextView) findViewById(R.id.app_version);
        // Prefixes HealthApplication.versionName with a fixed label, so the text tracks whatever
        // version string the application holds.
        versionTv.setText("版本:v" + HealthApplication.versionName);

		// mWebView must be assigned before loadResourceFromAsserts runs, because that method
		// dereferences it; showAboutWebview relies on this too.
		mWebView = (WebView) findViewById(R.id.webview);
		loadResourceFromAsserts();
	}
	
	private void exit(){
		finish();
	}
	
	/**
	 * Can be called from any thread; posting to the UI thread reloads the same asset page, and it
	 * needs onCreate to have run first.
	 */
	public void showAboutWebview() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				loadResourceFromAsserts();
			}
		});
	}

    /**
     * Loads the bundled asset page, on the UI thread: init() calls it during onCreate, and
     * showAboutWebview through runOnUiThread.
     */
    private void loadResourceFromAsserts() {
        mWebView.loadUrl("file:///android_asset/setting/about.html");

    }
}
