/*
 * Creates the ReadDataSourceImpl used for a given Context.
 */
package com.evrovan.health.read;

import android.content.Context;

public class ReadDataSourceFactory {

    public static ReadDataSource createDataSource(Context context) {
        ReadDataSource source = new ReadDataSourceImpl(context);
        return source;
    }
}
