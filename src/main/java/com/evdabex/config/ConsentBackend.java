package com.evdabex.config;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Form and update calls return nothing and report their outcome through a callback that accepts a
 * String.
 */
public interface ConsentBackend {
    void privacyForm(Function1<? super String, Unit> done);

    void requiredForm(Function1<? super String, Unit> done);

    void update(Function0<Unit> success, Function1<? super String, Unit> failure);

    boolean getCanRequestAds();
    String getConsentStatus();
    String getPrivacyOptionsStatus();
    void reset();
}
