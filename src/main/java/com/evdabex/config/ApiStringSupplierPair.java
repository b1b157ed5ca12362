/*
 * Defers a ConsentManager.showRequiredForm call until invoke(), passing the stored target and
 * Function1 and returning whatever that call returns.
 */
package com.evdabex.config;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ApiStringSupplierPair implements Function0<Object> {
    public final int kind;
    /**
     * Target and arg are untyped. They must be a ConsentManager and a Function1.
     */
    public final Object target;
    public final Object arg;

    public ApiStringSupplierPair(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            default:
                // Every kind value reaches this default branch, so kind never changes the
                // behavior, and fields of the wrong type fail here with ClassCastException.
                return ConsentManager.showRequiredForm((ConsentManager) this.target, (Function1) this.arg);
        }
    }
}
