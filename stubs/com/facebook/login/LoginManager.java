package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.LoginStatusCallback;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's login manager (sign-in service). logInWithReadPermissions starts
 * the login screen for result; its result, fed to the registered CallbackManager, becomes
 * onSuccess (RESULT_OK with a user id and token), onCancel (RESULT_CANCELED) or onError.
 */
public class LoginManager {

    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_APPLICATION_ID = "application_id";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager instance = new LoginManager();

    private AccessToken currentToken;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
                return;
            }
            String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
            if (resultCode != Activity.RESULT_OK || token == null) {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                callback.onError(new FacebookException(error == null ? "login failed" : error));
                return;
            }
            // The token is kept only in this manager; the real SDK also sets the app-wide current
            // AccessToken.
            currentToken = new AccessToken(token, data.getStringExtra(EXTRA_APPLICATION_ID),
                    data.getStringExtra(EXTRA_USER_ID));
            callback.onSuccess(new LoginResult(currentToken));
        });
    }

    /**
     * The answer comes from the token of the last successful login; the real method queries the
     * Facebook app for an earlier login.
     */
    public void retrieveLoginStatus(Context context, LoginStatusCallback callback) {
        if (currentToken == null) {
            callback.onFailure();
        } else {
            callback.onCompleted(currentToken);
        }
    }

    public void logOut() {
        currentToken = null;
    }

    /**
     * This starts an activity for the ACTION_LOGIN action; the real SDK opens its own login
     * activity or the Facebook app.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
