/*
 * Event carrying one boolean, isEnabled, for the auth state listener.
 */
package com.zalviren.carbon.model.event

class UpdateFirebaseAuthStateListenerEvent(val isEnabled: Boolean)
