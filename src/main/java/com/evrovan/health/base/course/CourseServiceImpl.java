/*
 * Builds each course URL by appending a go= query to UrlConfig.getCourseUrl() and sends it as a
 * GET through the shared CourseRequester.
 */
package com.evrovan.health.base.course;

import android.content.Context;

import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.read.entity.CourseEntity;
import com.evrovan.health.read.entity.CourseListEntity;

/**
 * <p>课程实现类</p>
 */
public class CourseServiceImpl implements CourseService {
    @Override
    public void fetchCourse(Context context, int courseId, long version, ResultCallback<CourseEntity> resultCallback) {
        // No separator is added before go=, so the course URL must already end with whatever
        // precedes it. Example: id 12 and version 3 give getCourseUrl() +
        // "go=fetchCourse&id=12&v=3".
        String url = UrlConfig.getCourseUrl() + "go=fetchCourse&id=" + courseId + "&v=" + version;
        CourseRequester.getInstance().request(context, resultCallback, url, CourseEntity.PARSER);
    }

    @Override
    public void fetchCourseList(Context context, int page, ResultCallback<CourseListEntity> resultCallback) {
        String url = UrlConfig.getCourseUrl() + "go=fetchCourseList&page=" + page;
        CourseRequester.getInstance().request(context, resultCallback, url, CourseListEntity.PARSER);
    }

    @Override
    public void enterCourse(Context context, int courseId, ResultCallback<CourseListEntity> resultCallback) {
        String url = UrlConfig.getCourseUrl() + "go=comeIn&id=" + courseId;
        // Passes null as the parser, unlike the other two calls.
        CourseRequester.getInstance().request(context, resultCallback, url, null);
    }

    @Override
    public void clear() {
        // Re-reads the course URL into CourseRequester; the methods above read UrlConfig anew on
        // every call.
        CourseRequester.getInstance().reset();
    }
}
