/*
 * Reads resources as text or streams and refreshes the downloaded set.
 */
package com.evrovan.health.offline;

import java.io.InputStream;

public interface ResourceProvider {
    String getString(String url);

    InputStream openStream(String url);

    void update();
}
