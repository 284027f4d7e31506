/*
 * Lets the user choose one default share target (none, moments, wechat, qq, qzone or weibo) and
 * keeps that choice in AppPrefs as a string key. init wires the six rows to onClick, caches the
 * six check-mark views, then reads the stored key and shows the matching mark. When no key is
 * stored yet, the mark is picked from whether ShareSDK's "wechat" platform reports a valid client,
 * and nothing is written to AppPrefs. onClick saves a platform key only after that platform's
 * client checks valid; otherwise it shows a hint toast and leaves both the stored key and the mark
 * as they were. setChecked keeps exactly one mark visible.
 */
package com.evrovan.health.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.health.share.core.Platform;
import com.evrovan.health.share.core.ShareSDK;
import com.evrovan.widget.SImageView;
import com.taltevel.common.util.ToastUtils;

public class ShareSetActivity extends SwipeBackActivity implements View.OnClickListener{

	/**
	 * Stored key for an explicit "no platform" choice; it differs from an empty stored value,
	 * which init treats as "never chosen" and resolves by a client check.
	 */
	public static final String PLATFORM_NOTHING = "nothing";
	/**
	 * View-state codes used only by setChecked; they are not the strings stored in AppPrefs, which
	 * init and onClick translate to and from these codes.
	 */
	private static final int CHECKED_NOTHING = 0;
	private static final int CHECKED_FRIENDS = 1;
	private static final int CHECKED_WECHAT = 2;
	private static final int CHECKED_QQ = 3;
	private static final int CHECKED_WEIBO = 4;
	private static final int CHECKED_QZONE = 5;
	
	/**
	 * Assigned in init; setChecked dereferences all six without null checks, so it must not run
	 * before init.
	 */
	private SImageView mCheckIvNothing = null;
	private SImageView mCheckIvFriends = null;
	private SImageView mCheckIvWechat = null;
	private SImageView mCheckIvQQ = null;
	private SImageView mCheckIvQzone = null;
	private SImageView mCheckIvWeibo = null;
	
	/**
	 * A null context is ignored silently and no activity starts.
	 */
	public static void gotoActivity(Context context) {
		if(context != null) {
			Intent intent = new Intent(context, ShareSetActivity.class);
			context.startActivity(intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because init looks up every view by id.
		setContentView(R.layout.activity_shareset);
		init();
		
	}
	
	private void init() {
		new TitleBarBuilder(this, (TitleBar)findViewById(R.id.titlebar)).showBackButton()
		.setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		}).setTitle(getString(R.string.setting_gesture_share));
		
		// All six rows share this activity as listener; onClick tells them apart by view id.
		findViewById(R.id.shareset_nothing).setOnClickListener(this);
		findViewById(R.id.shareset_wechat_friends).setOnClickListener(this);
		findViewById(R.id.shareset_wechat).setOnClickListener(this);
		findViewById(R.id.shareset_qq).setOnClickListener(this);
		findViewById(R.id.shareset_qzone).setOnClickListener(this);
		findViewById(R.id.shareset_weibo).setOnClickListener(this);
		
		mCheckIvNothing = (SImageView) findViewById(R.id.setting_share_checked_nothing);
		mCheckIvFriends = (SImageView) findViewById(R.id.setting_share_checked_wechat_friends);
		mCheckIvWechat = (SImageView) findViewById(R.id.setting_share_checked_wechat);
		mCheckIvQQ = (SImageView) findViewById(R.id.setting_share_checked_qq);
		mCheckIvQzone = (SImageView) findViewById(R.id.setting_share_checked_qzone);
		mCheckIvWeibo = (SImageView) findViewById(R.id.setting_share_checked_weibo);
		
		String checkedPlatform = AppPrefs.getInstance().getShareSkillPlatform();
		
		// Null or empty means no choice was ever saved. Example: on a first run with a valid
		// "wechat" client the friends mark shows, but AppPrefs stays empty until the user taps a
		// row.
		if (TextUtils.isEmpty(checkedPlatform)) {
			Platform platform= ShareSDK.getPlatform("wechat"); // 初始化状态
			if (platform.isClientValid()) {
				setChecked(CHECKED_FRIENDS);
			} else {
				setChecked(CHECKED_NOTHING);
			}
		} else {
			// A stored string matching none of these branches leaves every mark at its layout
			// visibility.
			if (checkedPlatform.equals(PLATFORM_NOTHING)) {
				setChecked(CHECKED_NOTHING);
			} else if (checkedPlatform.equals("moments")) {
				setChecked(CHECKED_FRIENDS);
			} else if (checkedPlatform.equals("wechat")) {
				setChecked(CHECKED_WECHAT);
			} else if (checkedPlatform.equals("qq")) {
				setChecked(CHECKED_QQ);
			} else if (checkedPlatform.equals("qzone")) {
				setChecked(CHECKED_QZONE);
			} else if (checkedPlatform.equals("weibo")) {
				setChecked(CHECKED_WEIBO);
			}
		}
	}
	
	private void exit() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// Each platform case follows one pattern: check the client, then save the key and move the
		// mark together, so the pref and the UI stay in step.
		switch (v.getId()) {
		// "Nothing" needs no client check, so this choice is always accepted.
		case R.id.shareset_nothing:
			AppPrefs.getInstance().setShareSkillPlatform(PLATFORM_NOTHING);
			setChecked(CHECKED_NOTHING);
			break;
		case R.id.shareset_wechat_friends:
			// Saving "moments" here is what init later maps back to CHECKED_FRIENDS.
			Platform mWechatMoments = ShareSDK.getPlatform("moments");
			if (mWechatMoments.isClientValid()) {
				AppPrefs.getInstance().setShareSkillPlatform("moments");
				setChecked(CHECKED_FRIENDS);
			} else {
				ToastUtils.showLong(this, R.string.setting_share_check_hint);
			}
			break;
		case R.id.shareset_wechat:
			Platform mWechat = ShareSDK.getPlatform("wechat");
			if (mWechat.isClientValid()) {
				AppPrefs.getInstance().setShareSkillPlatform("wechat");
				setChecked(CHECKED_WECHAT);
			} else {
				ToastUtils.showLong(this, R.string.setting_share_check_hint);
			}
			break;
		case R.id.shareset_qq:
			Platform mQQ = ShareSDK.getPlatform("qq");
			if(mQQ.isClientValid()){
				AppPrefs.getInstance().setShareSkillPlatform("qq");
				setChecked(CHECKED_QQ);
			} else {
				ToastUtils.showLong(this, R.string.setting_share_check_hint);
			}
			break;
		case R.id.shareset_qzone:
			Platform mQZone = ShareSDK.getPlatform("qzone");
			if(mQZone.isClientValid()){
				AppPrefs.getInstance().setShareSkillPlatform("qzone");
				setChecked(CHECKED_QZONE);
			} else {
				ToastUtils.showLong(this, R.string.setting_share_check_hint);
			}
			break;
		case R.id.shareset_weibo:
			Platform mWeibo = ShareSDK.getPlatform("weibo");
			if(mWeibo.isClientValid()){
				AppPrefs.getInstance().setShareSkillPlatform("weibo");
				setChecked(CHECKED_WEIBO);
			} else {
				ToastUtils.showLong(this, R.string.setting_share_check_hint);
			}
			break;
		}
	}
	
	/**
	 * Shows the mark for one code and hides the other five with GONE, so they take no space.
	 * Example: setChecked(CHECKED_QQ) makes mCheckIvQQ VISIBLE and the rest GONE. A code outside
	 * 0–5 matches no case and changes nothing.
	 */
	private void setChecked(int platform) {
		switch (platform) {
		case CHECKED_NOTHING:
			mCheckIvNothing.setVisibility(View.VISIBLE);
			mCheckIvFriends.setVisibility(View.GONE);
			mCheckIvWechat.setVisibility(View.GONE);
			mCheckIvQQ.setVisibility(View.GONE);
			mCheckIvQzone.setVisibility(View.GONE);
			mCheckIvWeibo.setVisibility(View.GONE);
			break;
		case CHECKED_FRIENDS:
			mCheckIvNothing.setVisibility(View.GONE);
			mCheckIvFriends.setVisibility(View.VISIBLE);
			mCheckIvWechat.setVisibility(View.GONE);
			mCheckIvQQ.setVisibility(View.GONE);
			mCheckIvQzone.setVisibility(View.GONE);
			mCheckIvWeibo.setVisibility(View.GONE);
			break;
		case CHECKED_WECHAT:
			mCheckIvNothing.setVisibility(View.GONE);
			mCheckIvFriends.setVisibility(View.GONE);
			mCheckIvWechat.setVisibility(View.VISIBLE);
			mCheckIvQQ.setVisibility(View.GONE);
			mCheckIvQzone.setVisibility(View.GONE);
			mCheckIvWeibo.setVisibility(View.GONE);
			break;
		case CHECKED_QQ:
			mCheckIvNothing.setVisibility(View.GONE);
			mCheckIvFriends.setVisibility(View.GONE);
			mCheckIvWechat.setVisibility(View.GONE);
			mCheckIvQQ.setVisibility(View.VISIBLE);
			mCheckIvQzone.setVisibility(View.GONE);
			mCheckIvWeibo.setVisibility(View.GONE);
			break;
		case CHECKED_WEIBO:
			mCheckIvNothing.setVisibility(View.GONE);
			mCheckIvFriends.setVisibility(View.GONE);
			mCheckIvWechat.setVisibility(View.GONE);
			mCheckIvQQ.setVisibility(View.GONE);
			mCheckIvQzone.setVisibility(View.GONE);
			mCheckIvWeibo.setVisibility(View.VISIBLE);
			break;
		case CHECKED_QZONE:
			mCheckIvNothing.setVisibility(View.GONE);
			mCheckIvFriends.setVisibility(View.GONE);
			mCheckIvWechat.setVisibility(View.GONE);
			mCheckIvQQ.setVisibility(View.GONE);
			mCheckIvQzone.setVisibility(View.VISIBLE);
			mCheckIvWeibo.setVisibility(View.GONE);
			break;
		}
		
	}
	
}
