package com.evdabex.config;

import functions.Action;
import functions.ConsentStateHolder;
import runtime.NoResult;

/**
 * Form and update calls return nothing and report their outcome through a holder that accepts a
 * String.
 */
public interface ConsentBackend {
    void privacyForm(ConsentStateHolder<? super String, NoResult> consentStateHolder);

    void requiredForm(ConsentStateHolder<? super String, NoResult> consentStateHolder);

    void update(Action<NoResult> action, ConsentStateHolder<? super String, NoResult> consentStateHolder);

    boolean getCanRequestAds();
    String getConsentStatus();
    String getPrivacyOptionsStatus();
    void reset();
}
