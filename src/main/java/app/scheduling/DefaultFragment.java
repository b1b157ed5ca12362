package app.scheduling;

import androidx.fragment.app.o_2;

public final class DefaultFragment extends o_2 {
    /**
     * Shared single instance; the class adds no state of its own.
     */
    public static final DefaultFragment instance = new DefaultFragment();
}
