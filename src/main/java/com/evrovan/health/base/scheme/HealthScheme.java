/*
 * Works as a pass-through activity that turns an outside link or an in-app request into a
 * SchemeIntent, which then opens the real screen. gotoActivity packs the scheme's serialized
 * string, its type number, the back type and its request code into an Intent. onCreate reads these
 * back through parseSchemeIntent and calls open. It then finishes at once, or stays hidden to pass
 * the target's result back to its caller. Anything that cannot be opened ends on the main screen.
 */
package com.evrovan.health.base.scheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.evrovan.health.R;
import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.utils.SogouLog;

/*
 * 该activity仅作为跳转页使用。
 */
public class HealthScheme extends BaseActivity {
    // backtype存储在intent的key
    private static final String BACKTYPE = "backtype";
    // type存储在intent的key
    private static final String TYPE = "type";
    //请求码
    private static final String REQUEST_CODE = "request_code";
    // 保存json格式的字符串的key
    private static final String JUMP_JSON_RESULT = "jump_json_result";

    // 标记传递json格式的字符串参数
    private static final String PASS_ARGS_WITH_STRING = "pass_args_with_string";
    //外部跳转uri的host
    private static final String SCHEME_OPEN = "sogouhealthbook_open";

    // 成员变量
    private SchemeIntent mSchemeIntent;
    /**
     * Passed on to open. It comes from the backtype extra or query parameter, and is 0 when
     * neither is usable.
     */
    private int mBackType = 0;
    /**
     * Taken from the scheme's getType. -1, or a missing extra, means no result is awaited.
     */
    private int mRequestCode = -1;
    /**
     * True only after a link with the sogouhealthbook_open host was parsed. It makes finishing use
     * the no-move transition.
     */
    private boolean mIsFromOuter = false;

    /**
     * 启动跳转页.
     */
    public static void gotoActivity(Activity mContext, SchemeIntent model, int backType) {
        // The scheme's getType doubles as the request code. For example, ReadChannelScheme returns
        // 2, so this page is started for result with code 2. Schemes that return -1 use a plain
        // startActivity.
        int requestType = model.getType();
        Intent intent = new Intent(mContext, HealthScheme.class);
        intent.setAction(PASS_ARGS_WITH_STRING);
        intent.putExtra(JUMP_JSON_RESULT, model.serialize());
        intent.putExtra(TYPE, SchemeFactory.getSchemeType(model));
        intent.putExtra(BACKTYPE, backType);
        intent.putExtra(REQUEST_CODE, requestType);
        if (requestType == -1) {
            mContext.startActivity(intent);
        } else {
            mContext.startActivityForResult(intent, requestType);
        }
    }

    /**
     * Same as the Activity overload, but the result is routed back to the fragment.
     */
    public static void gotoActivity(Fragment mFragment, SchemeIntent model, int backType) {
        int requestType = model.getType();
        Intent intent = new Intent(mFragment.getActivity(), HealthScheme.class);
        intent.setAction(PASS_ARGS_WITH_STRING);
        intent.putExtra(JUMP_JSON_RESULT, model.serialize());
        intent.putExtra(TYPE, SchemeFactory.getSchemeType(model));
        intent.putExtra(BACKTYPE, backType);
        intent.putExtra(REQUEST_CODE, requestType);
        if (requestType == -1) {
            mFragment.startActivity(intent);
        } else {
            mFragment.startActivityForResult(intent, requestType);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme);
        backToActivity = 0;
        parseSchemeIntent(getIntent());
        // A null state means a fresh launch. After the activity is recreated, the target was
        // already opened, so only the container is hidden and open is not called twice.
        if (savedInstanceState == null) {
            if (mSchemeIntent.open(this, mBackType)) {
                // With no request code there is nothing to pass back, so the page finishes at
                // once. Otherwise it must stay alive to receive onActivityResult.
                if (mRequestCode <= -1) {
                    finish();
                } else {
                    // 不要立即finish
                    invisableLoading();
                }
            } else {
                // open returned false, for example because no id was parsed, so the main screen is
                // shown without a channel.
                gotoMainActivity(null);
                finish();
            }
        } else {
            invisableLoading();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SogouLog.info("onActivityResult requestCode = " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result for this page's own request code is passed on. A null data is replaced
        // with an empty Intent so the fragment index can still be attached before setResult and
        // finish.
        if (mRequestCode > -1 && mRequestCode == requestCode) {
            if (data == null) {
                data = new Intent();
            }
            saveFragmentIndexToIntent(data);
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void playfinishAnim() {
        if (mIsFromOuter) {
            overridePendingTransition(R.anim.activity_no_move, R.anim.activity_no_move);
        }
    }

    /**
     * 隐藏跳转页的容器
     */
    private void invisableLoading() {
        findViewById(R.id.rl_scheme_container).setVisibility(View.GONE);
    }

    private SchemeIntent parseSchemeIntent(Intent intent) {
        // Read first, so it is set whichever parsing path runs.
        mRequestCode = intent.getIntExtra(REQUEST_CODE, -1);
        // 1:先尝试从uri中解析
        Uri uri = intent.getData();
        // A link with the sogouhealthbook_open host takes precedence over the internal string
        // extras.
        if (uri != null && !TextUtils.isEmpty(uri.getHost())
                && SCHEME_OPEN.equalsIgnoreCase(uri.getHost())) {
            parseSchemeIntentFromUri(uri);
            mIsFromOuter = true;
        } else if (PASS_ARGS_WITH_STRING.equals(intent.getAction())) {
            // 2:如果不能解析，从intent中的字符串解析
            parseSchemeIntentFromString(intent);
        }
        // 3:如果仍然不能解析，创建默认Intent
        if (mSchemeIntent == null) {
            // Reached when the type was unknown or the payload was empty, so mSchemeIntent is not
            // null once this method returns.
            mSchemeIntent = SchemeFactory.createDefault(this);
        }
        return mSchemeIntent;
    }

    private void parseSchemeIntentFromUri(Uri uri) {
        if (SCHEME_OPEN.equalsIgnoreCase(uri.getHost())) {
            String tmpType = uri.getQueryParameter("type");
            // A link without a type opens the main screen, which is type 0.
            if (TextUtils.isEmpty(tmpType)) {
                tmpType = "0";
            }
            try {
                // All steps share one try block. A non-numeric type leaves mSchemeIntent null, so
                // the default scheme is used. A missing or non-numeric backtype throws only after
                // the scheme was created and parsed, so that scheme is kept and mBackType stays 0.
                mSchemeIntent = SchemeFactory.create(Integer.parseInt(tmpType));
                mSchemeIntent.parseUri(uri);
                String tmpBackType = uri.getQueryParameter("backtype");
                mBackType = Integer.parseInt(tmpBackType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 使用Bundle传参时通过此方法获取
    private void parseSchemeIntentFromBundle(Intent intent) {
        // Bundle variant: the scheme reads its own keys from all of the extras.
        int schemeType = intent.getIntExtra(TYPE, 0);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mSchemeIntent = SchemeFactory.create(schemeType);
            mSchemeIntent.parseBundle(bundle);
            mBackType = intent.getIntExtra(BACKTYPE, 0);
        }
    }

    // HealthScheme内部跳转，使用字符串传参，如果有的话通过此方法获取
    private void parseSchemeIntentFromString(Intent intent) {
        int schemeType = intent.getIntExtra(TYPE, 0);
        String json = intent.getStringExtra(JUMP_JSON_RESULT);
        // An empty payload leaves mSchemeIntent null, so the default scheme is used. MainScheme
        // serializes to "" and therefore reaches a MainScheme by this route.
        if (!TextUtils.isEmpty(json)) {
            mSchemeIntent = SchemeFactory.create(schemeType);
            mSchemeIntent.parseString(json);
            mBackType = intent.getIntExtra(BACKTYPE, 0);
        }
    }

    private void gotoMainActivity(ChannelEntity channel) {
        // Passes back type 0 and the given channel, which is null here.
        MainActivity.gotoActivity(HealthScheme.this, 0, channel);
    }
}
