// Stand-in for the Sohu Changyan comments SDK (com.sohu.cyan.android.sdk), which no registry serves: the SDK settings
// given at register; login.SSOLogin means the app signs its users in itself and hands the account over.
package com.sohu.cyan.android.sdk.api;

public class Config {
    public LoginConfig login = new LoginConfig();

    public static class LoginConfig {
        public boolean SSOLogin;
        public Class<?> loginActivityClass;
    }
}
