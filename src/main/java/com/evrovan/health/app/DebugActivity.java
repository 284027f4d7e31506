/*
 * Builds an in-app debug screen whose rows and checkboxes read and write debug settings held by
 * the AppPrefs singleton. initView wires each row to this activity's onClick, fills the labels
 * from stored values, and attaches each checkbox listener only after setting that box's initial
 * state. onClick dispatches by view id to one handler per row. Those handlers are three server
 * pickers that store a chosen index and update their label, clipboard copies of device and push
 * identifiers, a URL prompt, a database copy and a deliberate crash. Server choices take full
 * effect only after the process restarts, as the pickers' toasts tell the user.
 */
package com.evrovan.health.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.evrovan.health.R;
import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.WebActivity;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.health.push.PushController;
import com.evrovan.health.read.activity.ReadCommonWebActivity;
import com.evrovan.health.utils.FileUtils;
import com.evrovan.widget.SCheckBox;
import com.evrovan.widget.SRelativeLayout;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.ToastUtils;
import com.taltevel.common.util.UrlValidator;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DebugActivity extends SwipeBackActivity implements View.OnClickListener {

    private TitleBar mTitleBar;

    private SRelativeLayout mRlServerWeixin;
    private SRelativeLayout mRlServerWap;
    private SRelativeLayout mRlServerCourse;
    private SRelativeLayout mRlToTestScheme;
    private SRelativeLayout mRlToTestJs;
    private SRelativeLayout mRlMid;
    private SRelativeLayout mRlPushClientId;
    private SRelativeLayout mRlOpenWeb;
    private SRelativeLayout mRlCopyDb;
    private SRelativeLayout mRlTriggerEx;

    private STextView mTvServerWeixin;
    private STextView mTvServerWap;
    private STextView mTvServerCourse;
    private STextView mTvMid;
    private STextView mTvPushClientId;

    /**
     * Each checkbox mirrors one AppPrefs boolean, and its listener writes the new state straight
     * back.
     */
    private SCheckBox mCbWebViewDebug;
    private SCheckBox mCbLoadProxyCache;
    private SCheckBox mCbLoadImgUseJsBase64;

    /**
     * Starts the screen from the given Context without adding FLAG_ACTIVITY_NEW_TASK, so the
     * context is expected to be an Activity.
     */
    public static void gotoActivity(Context context) {
        Intent intent = new Intent(context, DebugActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView has to run after this call because all its findViewById lookups resolve against
        // this layout.
        setContentView(R.layout.activity_debug);

        initView();
    }

    void initView(){
        mTitleBar = (TitleBar) findViewById(R.id.titlebar);

        // The title bar's back arrow goes through onBackPressed, so it behaves the same as the
        // system back key.
        new TitleBarBuilder(this, mTitleBar)
                .setBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                })
                .setTitle("Debug");

        mRlServerWeixin = (SRelativeLayout) findViewById(R.id.rl_debug_server_weixin);
        mRlServerWap = (SRelativeLayout) findViewById(R.id.rl_debug_server_wap);
        mRlServerCourse = (SRelativeLayout) findViewById(R.id.rl_debug_server_course);
        mRlToTestScheme = (SRelativeLayout) findViewById(R.id.rl_debug_to_scheme_test);
        mRlToTestJs = (SRelativeLayout) findViewById(R.id.rl_debug_to_js_test);
        mRlMid = (SRelativeLayout) findViewById(R.id.rl_debug_mid);
        mRlPushClientId = (SRelativeLayout) findViewById(R.id.rl_debug_pushid);
        mRlOpenWeb = (SRelativeLayout) findViewById(R.id.rl_debug_open_web);
        mRlCopyDb = (SRelativeLayout) findViewById(R.id.rl_debug_copy_db);
        mRlTriggerEx = (SRelativeLayout) findViewById(R.id.rl_debug_trigger_ex);

        mTvServerWeixin = (STextView) findViewById(R.id.tv_debug_server_weixin);
        mTvServerWap = (STextView) findViewById(R.id.tv_debug_server_wap);
        mTvServerCourse = (STextView) findViewById(R.id.tv_debug_server_course);
        mTvMid = (STextView) findViewById(R.id.tv_debug_mid);
        mTvPushClientId = (STextView) findViewById(R.id.tv_debug_pushid);

        mCbWebViewDebug = (SCheckBox) findViewById(R.id.cb_debug_webview_debuggable);
        mCbLoadProxyCache = (SCheckBox) findViewById(R.id.cb_debug_load_proxy_cache);
        mCbLoadImgUseJsBase64 = (SCheckBox) findViewById(R.id.cb_debug_load_img_use_jsbase64);

        // All ten rows share this activity as listener and onClick tells them apart by view id, so
        // a new row needs both a listener here and a case in the switch.
        mRlServerWeixin.setOnClickListener(this);
        mRlServerWap.setOnClickListener(this);
        mRlServerCourse.setOnClickListener(this);
        mRlToTestScheme.setOnClickListener(this);
        mRlToTestJs.setOnClickListener(this);
        mRlMid.setOnClickListener(this);
        mRlPushClientId.setOnClickListener(this);
        mRlOpenWeb.setOnClickListener(this);
        mRlCopyDb.setOnClickListener(this);
        mRlTriggerEx.setOnClickListener(this);


        // The prefs hold each server as an index, and UrlConfig turns it back into the display
        // name used in the label, the same kind of name the picker later shows.
        String strOnlineServerName = UrlConfig.getOnlineServerName(AppPrefs.getInstance().getDebugServerWeixin());
        mTvServerWeixin.setText("微信头条服务器:  " + strOnlineServerName);

        mTvServerWap.setText("Wap、搜索服务器:  " + UrlConfig.getSearchServerName(AppPrefs.getInstance().getDebugServerWap()));

        mTvServerCourse.setText("课程服务器:  " + UrlConfig.getCourseServerName(AppPrefs.getInstance().getDebugServerCourse()));

        // The identifiers are read once for the labels; the copy handlers read them again at click
        // time rather than parsing this text.
        mTvMid.setText("mid : " + DeviceIdentity.getMid() + " (点击复制)");
        mTvPushClientId.setText("Push ClientId = " + PushController.getPushServiceClientId(this) + " (点击复制)");

        // The state is set before the listener is attached, so restoring the saved value does not
        // fire onCheckedChanged and write it back.
        mCbWebViewDebug.setChecked(AppPrefs.getInstance().isDebugWebviewDebuggable());
        mCbWebViewDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // WebView.setWebContentsDebuggingEnabled exists only from API 19 (KitKat). Below
                // that only a toast is shown and the preference is not written, so reopening the
                // screen shows the stored state again.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(isChecked);
                    AppPrefs.getInstance().setDebugWebviewDebuggable(isChecked);
                } else {
                    ToastUtils.showShort(DebugActivity.this, "必须4.4以上手机，使用chromium内核才支持");
                }
            }
        });


        // This checkbox and the next one only persist their flag and have no other effect within
        // this screen.
        mCbLoadProxyCache.setChecked(AppPrefs.getInstance().isDebugLoadProxyCache());
        mCbLoadProxyCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.getInstance().setDebugLoadProxyCache(isChecked);
            }
        });


        mCbLoadImgUseJsBase64.setChecked(AppPrefs.getInstance().isDebugLoadImgUseJsbase64());
        mCbLoadImgUseJsBase64.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.getInstance().setDebugLoadImgUseJsbase64(isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks on ids with no case fall through the switch and are ignored.
        switch (v.getId()){
            case R.id.rl_debug_server_weixin:
                onServerWeixinClick();
                break;
            case R.id.rl_debug_server_wap:
                onServerWapClick();
                break;
            case R.id.rl_debug_server_course:
                onServerCourseClick();
                break;
            case R.id.rl_debug_to_scheme_test:
                onToSchemeTestClick();
                break;
            case R.id.rl_debug_to_js_test:
                onToJsTestClick();
                break;
            case R.id.rl_debug_mid:
                onMidClick();
                break;
            case R.id.rl_debug_pushid:
                onPushClientIdClick();
                break;
            case R.id.rl_debug_open_web:
                onOpenWebClick();
                break;
            case R.id.rl_debug_copy_db:
                onCopyDbClick();
                break;
            case R.id.rl_debug_trigger_ex:
                onTriggerExClick();
                break;
        }
    }

    /**
     * Shows the online server names in a list dialog that closes itself when an item is tapped. A
     * tap stores the choice, resets the data service and updates the label.
     */
    private void onServerWeixinClick() {
        List<String> nameList = UrlConfig.getOnlineServerNames();
        // The names are copied into a final array so the anonymous listener can index the same
        // items the dialog displays, with items[which] being the tapped name.
        final String[] items = new String[nameList.size()];
        nameList.toArray(items);
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored value is whatever indexOfOnlineServer returns for the tapped
                        // name, not the dialog position, so it always follows UrlConfig's own
                        // lookup.
                        int index = UrlConfig.indexOfOnlineServer(items[which]);
                        AppPrefs.getInstance().setDebugServerWeixin(index);

                        //跟随微信服务器，重新加载数据
                        Services.getDataService().reset();

                        //更新界面显示
                        mTvServerWeixin.setText("微信头条服务器:  " + items[which]);

                        //弹窗提示
                        ToastUtils.showLong(getApplicationContext(), "已选微信择服务器：" + items[which] + " ，确保与wap服务器同时是正式服或测试服，并再次启动进程生效");
                    }
                })
                .show();
    }

    /**
     * Same flow as the weixin picker, applied to the wap and search server, but nothing is reset:
     * only the index is stored and the label updated.
     */
    private void onServerWapClick() {
        List<String> nameList = UrlConfig.getSearchServerNames();
        final String[] items = new String[nameList.size()];
        nameList.toArray(items);
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int index = UrlConfig.indexOfSearchServer(items[which]);
                        AppPrefs.getInstance().setDebugServerWap(index);

                        // 更新界面显示
                        mTvServerWap.setText("Wap、搜索服务器:  " + items[which]);

                        // 弹窗提示
                        ToastUtils.showLong(getApplicationContext(), "已选wap择服务器：" + items[which] + " ，确保与微信服务器同时是正式服或测试服，并再次启动进程生效");
                    }
                })
                .show();
    }

    /**
     * Same flow for the course server, except that after storing the index it clears the course
     * service instead of resetting the data service.
     */
    private void onServerCourseClick() {
        List<String> nameList = UrlConfig.getCourseServerNames();
        final String[] items = new String[nameList.size()];
        nameList.toArray(items);
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int index = UrlConfig.indexOfCourseServer(items[which]);
                        AppPrefs.getInstance().setDebugServerCourse(index);

                        //跟随课程服务器，重新加载数据
                        Services.getCourseService().clear();

                        //更新界面显示
                        mTvServerCourse.setText("课程服务器:  " + items[which]);

                        //弹窗提示
                        ToastUtils.showLong(getApplicationContext(), "已选课程择服务器：" + items[which]
                                + " ，确保与课程服务器同时是正式服或测试服，并再次启动进程生效");
                    }
                })
                .show();
    }

    /**
     * Only puts the scheme test page address on the clipboard for pasting elsewhere; nothing is
     * opened from here.
     */
    private void onToSchemeTestClick() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText("http://test-server.example/scheme/scheme.htm");
        Toast.makeText(getApplicationContext(), "scheme链接已经复制到剪切板", Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the JS test page inside the app's own WebActivity, using the given title.
     */
    private void onToJsTestClick() {
        WebActivity.gotoActivity(this, "测试JSInvoker", "http://test-server.example/scheme/testAllJs.html");
    }

    /**
     * Reads the mid again at click time and replaces any current clipboard text with it.
     */
    private void onMidClick() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(DeviceIdentity.getMid());
        Toast.makeText(getApplicationContext(), "mid已经复制到剪切板", Toast.LENGTH_LONG).show();
    }

    /**
     * Same as onMidClick, but copies the push client id that PushController returns for this
     * context.
     */
    private void onPushClientIdClick() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(PushController.getPushServiceClientId(this));
        Toast.makeText(getApplicationContext(), "Push ClientId已经复制到剪切板", Toast.LENGTH_LONG).show();
    }

    /**
     * Prompts for an address. The EditText is final so the positive button's listener can read its
     * text when clicked.
     */
    private void onOpenWebClick() {
        final EditText editText = new EditText(this);
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
        inputDialog.setTitle("输入网址").setView(editText);
        inputDialog.setPositiveButton("跳转",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Invalid input only shows a toast, and the dialog still closes because
                        // AlertDialog buttons dismiss it, so retrying means opening the prompt
                        // again. A valid URL opens in ReadCommonWebActivity.
                        String url = editText.getEditableText().toString();
                        if (!UrlValidator.isValidUrl(url)) {
                            ToastUtils.showShort(DebugActivity.this, "请输入有效的html地址");
                        } else {
                            ReadCommonWebActivity.gotoActivity(DebugActivity.this, url);
                        }
                    }
                }).setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        inputDialog.create().show();
    }

    /**
     * Copies the database file into the app directory so it can be taken off the device.
     * getDatabasePath only builds the path and does not check that the file exists.
     */
    private void onCopyDbClick() {
        // The app's database file (on the phone /data/data/com.evrovan.health/databases/).
        File srcFile = getDatabasePath("sogouhealth.db");
        // The file name is appended with no separator, so the copy lands inside the app directory
        // only if getAppDir() returns a path ending in one.
        File destFile = new File(FileUtils.getAppDir() + "sogouhealth_copy.db");
        try {
            // Commons IO copyFile overwrites any earlier copy. It throws an IOException, caught
            // below, when the source is missing or the write fails, and the failure is shown in a
            // short toast.
            org.apache.commons.io.FileUtils.copyFile(srcFile, destFile);
            ToastUtils.showLong(this, "copy db成功， 保存在" + destFile.getAbsolutePath());
        }catch (IOException e) {
            e.printStackTrace();
            ToastUtils.showShort(this, "copy db失败， " + e);
        }
    }

    /**
     * Throws on purpose from the click handler, so the exception leaves onClick uncaught on the
     * main thread and exercises whatever uncaught-exception handling the app has installed.
     */
    private void onTriggerExClick() {
        throw new NullPointerException("this is a test exception");
    }
}
