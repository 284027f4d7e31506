// Stand-in for the Sohu Changyan comments SDK (com.sohu.cyan.android.sdk), which no registry serves: a loaded topic
// (the comment thread of one article).
package com.sohu.cyan.android.sdk.http.response;

public class TopicLoadResp {
    public long topic_id;
}
