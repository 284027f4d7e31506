/*
 * Describes a platform login and logout flow that yields user info of type T, with progress
 * reported through a LoginCallback.
 */
package com.evrovan.health.share.core;

/**
 * 登出，授权登录过程管理
 */
public interface LoginManager<T> {
    public static interface LoginCallback<T> {
        void onStartGetUserInfo();
        void onLoginSuccessed(T t);
        void onLoginFailed();
    }

    public boolean isSupport();
    public boolean isLogin();
    public void startLogin();
    public void logout();
    public void setLoginCallback(LoginCallback<T> callback);
    public T getUserInfo();
}
