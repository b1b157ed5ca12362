package com.evdabex.config;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Form and update calls return nothing and report their outcome through a holder that accepts a
 * String.
 */
public interface ConsentBackend {
    void privacyForm(Function1<? super String, Unit> consentStateHolder);

    void requiredForm(Function1<? super String, Unit> consentStateHolder);

    void update(Function0<Unit> action, Function1<? super String, Unit> consentStateHolder);

    boolean getCanRequestAds();
    String getConsentStatus();
    String getPrivacyOptionsStatus();
    void reset();
}
