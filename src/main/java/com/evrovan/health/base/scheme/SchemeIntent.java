/*
 * Base for each jump target. A scheme is filled by one of the three parse methods and can be
 * written back with serialize. open starts the target screen and returns false when nothing usable
 * was parsed.
 */
package com.evrovan.health.base.scheme;

import android.net.Uri;
import android.os.Bundle;

import com.evrovan.health.app.BaseActivity;

/**
 * 使用intent来封装动作
 */
public abstract class SchemeIntent {

    /**
     * 打开对应的Activity
     *
     * @param mActivity 当前Activity
     */
    public abstract boolean open(BaseActivity mActivity, int requestType);

    /*
     * Todo 每次添加新的Type新增对应的实现
     */

    public int getType() {
        // -1 means no result is expected. A value that is not negative becomes the jump page's
        // request code.
        return -1;
    }

    protected abstract String serialize();

    //内部跳转使用字符串传参
    public abstract void parseString(String mString);

    //外部跳转
    public abstract void parseUri(Uri uri);


    //使用bundle传参的跳转
    public abstract void parseBundle(Bundle bundle);


}
