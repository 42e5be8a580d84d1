package com.zalviren.carbon.provider.manager.sso;

/**
 * Single sign-on for the welcome screen, whose presenter is not present yet.
 */
public interface SingleSignOnInteractor {
}
