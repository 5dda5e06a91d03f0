package com.ixbevex.moduleUtil.util.network.model;

/**
 * A team login's tokens; both stay null until a login answers.
 */
public class Authorization {
    private String jwt;
    private String accessToken;

    public Authorization() {
    }

    public String getJwt() {
        return jwt;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
