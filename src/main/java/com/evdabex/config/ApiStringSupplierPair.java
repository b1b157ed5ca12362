package com.evdabex.config;

import p5.l_2;

public final class ApiStringSupplierPair implements p5.a_2 {
    public final int kind;
    /**
     * Target and arg are untyped. Kind 0 needs an AndroidAPI and a String, and other kinds need a
     * ConsentManager and an l_2.
     */
    public final Object target;
    public final Object arg;

    public ApiStringSupplierPair(int i9, Object obj, Object obj2) {
        this.kind = i9;
        this.target = obj;
        this.arg = obj2;
    }

    @Override // p5.a_2
    public final Object a() {
        switch (this.kind) {
            case 0:
                return AndroidAPI.dispatchTextCall((AndroidAPI) this.target, (String) this.arg);
            default:
                return ConsentManager$backend$1.showRequiredForm((ConsentManager) this.target, (l_2) this.arg);
        }
    }
}
