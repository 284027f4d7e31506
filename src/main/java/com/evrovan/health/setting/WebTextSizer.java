/*
 * Maps a text-size level from 1 to 5 onto a WebView. On ICS or later it sets a zoom percentage,
 * and on earlier versions it sets the matching TextSize step. A level outside 1–5 leaves the
 * WebView unchanged.
 */
package com.evrovan.health.setting;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.taltevel.common.util.VersionUtils;

public class WebTextSizer {
	
	public static boolean isTextZoomSupported () {
		return VersionUtils.isIcsOrLater();
	}
	
	@SuppressLint("NewApi")
	public static void setTextSizeLevel(WebView webview, int level) {
		if (VersionUtils.isIcsOrLater()) {
			switch (level) {
				case 1:
					webview.getSettings().setTextZoom(90);
					break;
				case 2:
					webview.getSettings().setTextZoom(100);
					break;
				case 3:
					webview.getSettings().setTextZoom(110);
					break;
				case 4:
					webview.getSettings().setTextZoom(120);
					break;
				case 5:
					webview.getSettings().setTextZoom(130);
					break;
                default:
                    break;
			}
		} else {
			switch (level) {
				case 1:
					webview.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
					break;
				case 2:
					webview.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
					break;
				case 3:
					webview.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
					break;
				case 4:
					webview.getSettings().setTextSize(WebSettings.TextSize.LARGER);
					break;
				case 5:
					webview.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
					break;
                default:
                    break;
			}
		}
		
	}
}
