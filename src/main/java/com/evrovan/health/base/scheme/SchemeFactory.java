/*
 * Maps numeric scheme types to SchemeIntent classes and back. create turns a code into an empty
 * scheme through SchemeType.fromCode, and the jump page then fills it with a parse method.
 * getSchemeType gives the number that gotoActivity stores in the Intent. The two directions must
 * agree, or the scheme does not survive the trip.
 */
package com.evrovan.health.base.scheme;

import android.app.Activity;

public class SchemeFactory {

    /**
     * 通过SchemeType构造Scheme
     */
    public static SchemeIntent create(int type) {
        SchemeIntent model = null;
        // fromCode maps unknown codes to ToMainWithChannel, so for example 42 creates a
        // MainChannelScheme.
        SchemeType schemeType = SchemeType.fromCode(type);
        // ToGzhDetail has no case here, so code 3 returns null.
        switch (schemeType) {
            case ToMainWithoutChannel:
                model = new MainScheme();
                break;
            case ToReadDetail:
                model = new ReadDetailScheme();
                break;
            case ToMainWithChannel:
                model = new MainChannelScheme();
                break;
            case ToCommonWebView:
                model = new WebUrlScheme();
                break;
            case ToImageListPreview:
                model = new PreviewListScheme();
                break;
            case ToReadChannel:
                model = new ReadChannelScheme();
                break;
            case ToCourseList:
                model = new CourseListScheme();
            default:
                break;
        }
        return model;
    }

    /**
     * 返回默认的Scheme
     */
    public static SchemeIntent createDefault(Activity mActivity) {
        // Ignores the activity and returns the main screen without a channel.
        return new MainScheme();
    }

    public static int getSchemeType(SchemeIntent schemeIntent) {
        // Uses ordinal(), which equals each constant's code because SchemeType declares codes 0 to
        // 8 in order. Unmatched subclasses give 0.
        int type = SchemeType.ToMainWithoutChannel.ordinal();
        if (schemeIntent instanceof MainScheme) {
            type = SchemeType.ToMainWithoutChannel.ordinal();
        } else if (schemeIntent instanceof ReadDetailScheme) {
            type = SchemeType.ToReadDetail.ordinal();
        } else if (schemeIntent instanceof WebUrlScheme) {
            type = SchemeType.ToCommonWebView.ordinal();
        } else if (schemeIntent instanceof MainChannelScheme) {
            type = SchemeType.ToMainWithChannel.ordinal();
        } else if (schemeIntent instanceof WebUrlScheme) {
            type = SchemeType.ToCommonWebViewX.ordinal();
        } else if (schemeIntent instanceof PreviewListScheme) {
            type = SchemeType.ToImageListPreview.ordinal();
        } else if (schemeIntent instanceof ReadChannelScheme) {
            type = SchemeType.ToReadChannel.ordinal();
        } else if (schemeIntent instanceof CourseListScheme) {
            type = SchemeType.ToCourseList.ordinal();
        }
        return type;
    }


}
