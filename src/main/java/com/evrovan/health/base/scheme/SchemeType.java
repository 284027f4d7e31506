/*
 * Numbers the jump targets. The code is the value read from links and extras, and the trailing
 * comments give each type's payload.
 */
package com.evrovan.health.base.scheme;

/*
 * Todo 每次添加新的Type都要在注释上写明对应使用的Params
 */
public enum SchemeType {
    ToMainWithoutChannel(0),
    ToReadDetail(1),
    ToCommonWebView(2),  // {url}
    ToGzhDetail(3),
    ToMainWithChannel(4), // {Integer}
    ToCommonWebViewX(5),
    ToImageListPreview(6), // {array:[urls], index:Integer}
    ToReadChannel(7), // {频道id}
    ToCourseList(8);  // {课程id}

    /**
     * Equals the ordinal for every constant, which getSchemeType relies on.
     */
    private final int code;

    SchemeType(int code) {
        this.code = code;
    }

    /**
     * convert from {@link #code}
     */
    public static SchemeType fromCode(int s) {

        // Code 5 maps to ToCommonWebView, so codes 2 and 5 both open a web page. ToCommonWebViewX
        // is never returned.
        switch (s) {
            case 0: {
                return ToMainWithoutChannel;
            }
            case 1: {
                return ToReadDetail;
            }
            case 2: {
                return ToCommonWebView;
            }
            case 3: {
                return ToGzhDetail;
            }
            case 4: {
                return ToMainWithChannel;
            }
            case 5: {
                return ToCommonWebView;
            }
            case 6:
                return ToImageListPreview;
            case 7:
                return ToReadChannel;
            case 8:
                return ToCourseList;
        }
        // Any other code, including negative ones, gives ToMainWithChannel. That scheme opens only
        // when a channel id is parsed.
        return ToMainWithChannel;
    }
}
