/*
 * A RequestChecker whose check passes quietly when the application context reports an available
 * network, and throws RequestCheckException when it does not.
 */
package com.evrovan.health.base.callback;

import com.evrovan.health.app.HealthApplication;
import com.taltevel.common.async.http.RequestCheckException;
import com.taltevel.common.async.http.RequestChecker;
import com.taltevel.common.util.NetworkUtils;

public class NetworkChecker implements RequestChecker {

    @Override
    public void check() throws RequestCheckException {
        if (!NetworkUtils.isNetworkAvailable(HealthApplication.getInstance())) {
            throw new RequestCheckException();
        }
    }

}
