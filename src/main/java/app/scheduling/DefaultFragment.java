/*
 * Holds one shared instance, created eagerly when the class loads.
 */
package app.scheduling;

public final class DefaultFragment {
    public static final DefaultFragment instance = new DefaultFragment();
}
