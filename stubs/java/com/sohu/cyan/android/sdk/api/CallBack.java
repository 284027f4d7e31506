// Stand-in for the Sohu Changyan comments SDK (com.sohu.cyan.android.sdk), which no registry serves: the outcome of an
// account call.
package com.sohu.cyan.android.sdk.api;

import com.sohu.cyan.android.sdk.exception.CyanException;

public interface CallBack {

    void success();

    void error(CyanException e);
}
