// Stand-in for the Sohu Changyan comments SDK (com.sohu.cyan.android.sdk), which no registry serves: a submitted
// comment's id.
package com.sohu.cyan.android.sdk.http.response;

public class SubmitResp {
    public long id;
}
