/*
 * Carries a course id through the jump page and opens that course's chapter list. The id comes
 * from a bundle extra, from the plain decimal string that serialize writes, or from the courseid
 * query parameter. When no id was parsed, open returns false so the jump page can fall back to the
 * main screen.
 */
package com.evrovan.health.base.scheme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.app.CourseChapterListActivity;
import com.evrovan.health.read.cache.CourseDao;

public class CourseListScheme extends SchemeIntent {
    /**
     * -1 means no course. Unparsable input leaves it unchanged. A bundle without the key sets 0,
     * since getInt defaults to 0.
     */
    private int courseId = -1;

    public CourseListScheme() {
    }

    @Override
    public int getType() {
        // This value is not negative, so the jump page starts itself with startActivityForResult
        // using 2 as the request code and waits for a result.
        return 2;
    }

    @Override
    public String serialize() {
        return courseId + "";
    }

    @Override
    public void parseBundle(Bundle bundle) {
        courseId = bundle.getInt("jump_courselistactivity_courseid");
    }

    @Override
    public void parseString(String mString) {
        if (!TextUtils.isEmpty(mString)) {
            try {
                courseId = Integer.parseInt(mString);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void parseUri(Uri uri) {
        String id = uri.getQueryParameter("courseid");
        if (!TextUtils.isEmpty(id)) {
            try {
                courseId = Integer.parseInt(id);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean open(BaseActivity mActivity, int backType) {
        if (courseId != -1) {
            CourseChapterListActivity.gotoActivity(mActivity, courseId, CourseDao.getCourseTitle(courseId));
            return true;
        }

        return false;
    }

}
