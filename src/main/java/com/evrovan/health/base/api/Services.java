/*
 * Hands out one shared DataService and one shared CourseService; both are built together when
 * either getter first loads the holder class.
 */
package com.evrovan.health.base.api;

import com.evrovan.health.base.course.CourseService;
import com.evrovan.health.base.course.CourseServiceImpl;

public class Services {
    public static DataService getDataService() {
        return ServiceHolder.dataService;
    }

    public static CourseService getCourseService() {
        return ServiceHolder.courseService;
    }

    private static class ServiceHolder {
        private static final DataService dataService = new DataServiceImpl();
        private static final CourseService courseService = new CourseServiceImpl();
    }
}
