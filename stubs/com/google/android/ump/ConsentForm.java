// Stand-in for Google's UMP consent SDK ConsentForm: holds the listener told when a form closes.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** Null when the form was shown and dismissed, else what kept it from showing. */
        void onConsentFormDismissed(FormError error);
    }
}
