package com.evrovan.health.base.course;

import android.content.Context;

import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.read.entity.CourseEntity;
import com.evrovan.health.read.entity.CourseListEntity;

/**
 * <p>课程服务</p>
 */
public interface CourseService {
    /**
     * 获取课程详情
     *
     * @param context
     * @param courseId         课程ID
     * @param version          课程版本号
     * @param resultCallback   结果回调
     */
    void fetchCourse(Context context, int courseId, long version, ResultCallback<CourseEntity> resultCallback);

    /**
     * 获取课程列表
     *
     * @param context
     * @param page              分页标记
     * @param resultCallback    结果回调
     */
    void fetchCourseList(Context context, int page, ResultCallback<CourseListEntity> resultCallback);

    /**
     * 进入课程
     *
     * @param context
     * @param courseId          课程ID
     * @param resultCallback    结果回调
     */
    void enterCourse(Context context, int courseId, ResultCallback<CourseListEntity> resultCallback);

    /**
     * 重新读取接口地址
     */
    void clear();
}
