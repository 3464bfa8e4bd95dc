/*
 * Lazily created singleton that drives Facebook login and reports the outcome to a bridge
 * HandlerCallback. startLogin initializes the SDK, keeps the activity and registers result
 * callbacks on a CallbackManager; setListenerAndLogin then sets the listener and opens the login
 * flow, and the activity result that CoreActivity forwards through onActivityResult reaches those
 * callbacks. Each outcome is a map with a status code, "1" for success, "2" for cancel or "3" for
 * error, plus a message text; success also carries the user id, token and application id.
 */
package com.mitarix.piuu.photo;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoginStatusCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mitarix.piuu.bridge.handler.BridgeHandler.HandlerCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import strings.cipher.runtime.StringCipher;

public class FacebookLogin {

    /**
     * Created on the first getInstance call; the null check is not synchronized.
     */
    private static FacebookLogin instance;

    /**
     * 执行回调接口
     */
    private HandlerCallback listener = null;
    /**
     * Null until startLogin has run, which onActivityResult checks before forwarding.
     */
    private CallbackManager callbackManager = null;
    /**
     * Set by startLogin and used by setListenerAndLogin as the activity that hosts the login.
     */
    private Activity activity = null;

    public static FacebookLogin getInstance() {
        if (instance == null) {
            instance = new FacebookLogin();
        }
        return instance;
    }

    /**
     * Returns at once when FacebookSdk.isInitialized() is true. Otherwise it keeps the activity for
     * setListenerAndLogin and registers a new callback manager, replacing any earlier one.
     * onActivityResult then feeds only the latest manager. All exceptions are swallowed.
     */
    public void startLogin(Activity activity) {
        try {
            // This is true once an earlier call's sdkInitialize has succeeded, so such later calls
            // return here and keep the first call's activity, manager and registration.
            if (FacebookSdk.isInitialized()) {
                return;
            }
            //fb平台初始化
            FacebookSdk.sdkInitialize(activity);

            this.activity = activity;

            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onCancel() {
                    // Unlike onError and onSuccess, this callback swallows exceptions, including
                    // one from a listener that has not been set.
                    try {
                        Map<String, Object> values = new HashMap<>();
                        values.put(StringCipher.decode("8f6550e8c1827fdad99d013db3e3db37"), "2");
                        values.put(StringCipher.decode("c897d7eb390a98277408e7ef38ac75c6"), StringCipher.decode("91b33955e0c0c3a80dc1217681be2bd9"));
                        listener.onResult(false, StringCipher.decode("732a06b4eb41f8e6c9ebeccabb092f36"), values);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(FacebookException error) {
                    Map<String, Object> values = new HashMap<>();
                    values.put(StringCipher.decode("8f6550e8c1827fdad99d013db3e3db37"), "3");
                    values.put(StringCipher.decode("c897d7eb390a98277408e7ef38ac75c6"), error.toString());
                    listener.onResult(false, StringCipher.decode("732a06b4eb41f8e6c9ebeccabb092f36"), values);
                }

                @Override
                public void onSuccess(LoginResult result) {
                    Map<String, Object> values = new HashMap<>();
                    String key = StringCipher.decode("6d2bd2c567496b1f760e2ea628d97605");
                    // The same decoded key is both a true entry in the map and the key argument
                    // passed to onResult.
                    values.put(key, true);
                    values.put(StringCipher.decode("8f6550e8c1827fdad99d013db3e3db37"), "1");

                    values.put(StringCipher.decode("c897d7eb390a98277408e7ef38ac75c6"), StringCipher.decode("c01bc66081603788e056277e78a125e650d3f1c573a9d312d9f6bb15d5005130"));
                    // The id, the token and the application id all come from the access token in
                    // the login result.
                    values.put("id", result.getAccessToken().getUserId());
                    values.put(StringCipher.decode("c7cce976b79c562fc7d82a9622cc3016"), result.getAccessToken().getToken());
                    values.put("rd21fb99", result.getAccessToken().getApplicationId());
                    listener.onResult(true, key, values);
                }
            });
            // Its outcome is not used: all three callbacks are empty.
            LoginManager.getInstance().retrieveLoginStatus(activity, new LoginStatusCallback() {
                @Override
                public void onError(Exception exception) {

                }

                @Override
                public void onCompleted(AccessToken accessToken) {

                }

                @Override
                public void onFailure() {

                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Uses the activity stored by startLogin, so startLogin must run first. The listener is
     * replaced on each call. An exception is reported to the listener as an error, code "3".
     */
    public void setListenerAndLogin(HandlerCallback listener) {
        try {
            this.listener = listener;
            // Logging out first drops any current session, so each call starts the login with no
            // token in place.
            LoginManager.getInstance().logOut();
            // Requests one decoded read permission; the result returns through onActivityResult to
            // the callbacks registered in startLogin.
            LoginManager.getInstance().logInWithReadPermissions(activity,
                    Arrays.asList(StringCipher.decode("256dfb6d3d3b69aee673ea1aa8844092")));
        } catch (Exception e) {
            Map<String, Object> values = new HashMap<>();
            values.put(StringCipher.decode("8f6550e8c1827fdad99d013db3e3db37"), "3");
            values.put(StringCipher.decode("c897d7eb390a98277408e7ef38ac75c6"), e.toString());
            listener.onResult(false, StringCipher.decode("732a06b4eb41f8e6c9ebeccabb092f36"), values);
        }

    }

    /**
     * CoreActivity.onActivityResult calls this for every request code, and before startLogin has
     * created a manager the call does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
        }

    }
}
