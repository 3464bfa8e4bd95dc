package com.facebook;

/** Stand-in for the Facebook SDK's login status callback. */
public interface LoginStatusCallback {
    void onCompleted(AccessToken accessToken);

    void onFailure();

    void onError(Exception exception);
}
