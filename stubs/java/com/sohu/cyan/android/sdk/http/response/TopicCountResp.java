// Stand-in for the Sohu Changyan comments SDK (com.sohu.cyan.android.sdk), which no registry serves: the number of
// comments of a topic.
package com.sohu.cyan.android.sdk.http.response;

public class TopicCountResp {
    public long count;
}
