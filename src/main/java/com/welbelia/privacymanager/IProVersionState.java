package com.welbelia.privacymanager;

/**
 * Tells whether the pro version is unlocked. PrivacyManager counts pro as consent.
 */
public interface IProVersionState {

    boolean isProVersion();
}
