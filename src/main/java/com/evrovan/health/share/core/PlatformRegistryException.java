/*
 * Unchecked exception that ShareSDK throws when registering, creating or looking up a platform
 * fails.
 */
package com.evrovan.health.share.core;

public class PlatformRegistryException extends RuntimeException {
    private static final long serialVersionUID = -4804063261915043174L;

    public PlatformRegistryException() {
        super();
    }
    public PlatformRegistryException(String message){
        super(message);
    }

    public PlatformRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
