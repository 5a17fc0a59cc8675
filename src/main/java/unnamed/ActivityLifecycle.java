package unnamed;

/** Told when an offers screen stops; nothing in this tree needs anything done then. */
public final class ActivityLifecycle {
    private ActivityLifecycle() {}

    /**
     * Empty, so calling it from any stop has no effect.
     */
    public static void onStop() {
    }
}
