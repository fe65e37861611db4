/*
 * Holder for two serializable OAuth value types: an access token with its expiry in seconds and
 * refresh token, and an assertion pairing that token with its user. Both are immutable once built;
 * outside OAuthContext an assertion can only be made through its nested builder, which leaves a
 * part null if its setter was never called.
 */
package com.quaralia.authenticator.module;

import java.io.Serializable;

/**
 * OAuth登录的值对象：访问令牌，以及保存在会话 "authorizationcontext" 中的断言（令牌 + 用户）
 */
public class OAuthContext
{
    /**
     * Private so the holder itself is never instantiated; only the nested types are used.
     */
    private OAuthContext()
    {
    }

    /**
     * 访问令牌
     */
    public static class AccessTokenInfo implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final String token;

        /**
         * Seconds as given by the issuer, not an absolute expiry time.
         */
        private final int expiresIn;

        private final String refreshToken;

        public AccessTokenInfo(String token, int expiresIn, String refreshToken)
        {
            this.token = token;
            this.expiresIn = expiresIn;
            this.refreshToken = refreshToken;
        }

        public String getToken()
        {
            return token;
        }

        /**
         * 有效期（秒）
         */
        public int getExpiresIn()
        {
            return expiresIn;
        }

        public String getRefreshToken()
        {
            return refreshToken;
        }
    }

    /**
     * 断言：访问令牌及其所属用户
     */
    public static class Assertion implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final AccessTokenInfo accessToken;

        private final Object principal;

        /**
         * Private, so the builder below is the public way to create an assertion.
         */
        private Assertion(AccessTokenInfo accessToken, Object principal)
        {
            this.accessToken = accessToken;
            this.principal = principal;
        }

        public AccessTokenInfo getAccessToken()
        {
            return accessToken;
        }

        /**
         * 用户；toString() 为登录名
         */
        public Object getPrincipal()
        {
            return principal;
        }

        public static class AssertionBuilder
        {
            private AccessTokenInfo accessToken;

            private Object principal;

            /**
             * Static factory for chained use, e.g.
             * assertion().setAccessToken(t).setPrincipal(p).build().
             */
            public static AssertionBuilder assertion()
            {
                return new AssertionBuilder();
            }

            public AssertionBuilder setAccessToken(AccessTokenInfo accessToken)
            {
                this.accessToken = accessToken;
                return this;
            }

            public AssertionBuilder setPrincipal(Object principal)
            {
                this.principal = principal;
                return this;
            }

            public Assertion build()
            {
                // Each call makes a new Assertion from the builder's current values, so one
                // builder can be reused and changed between builds.
                return new Assertion(accessToken, principal);
            }
        }
    }
}
