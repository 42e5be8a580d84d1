/*
 * Implements SingleSignOnInteractor, which declares no methods, so the class adds no behaviour.
 */
package com.zalviren.carbon.provider.manager.sso;

public class SingleSignOnInteractorImpl implements SingleSignOnInteractor {
}
