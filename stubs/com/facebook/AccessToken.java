package com.facebook;

/**
 * Stand-in for the Facebook SDK's access token: l() the token, m() the user id, c() the
 * application id.
 */
public class AccessToken {

    private final String token;
    private final String applicationId;
    private final String userId;

    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public String l() {
        return token;
    }

    public String m() {
        return userId;
    }

    public String c() {
        return applicationId;
    }
}
