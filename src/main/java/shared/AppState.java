/*
 * A mutable boolean holder shared between a caller and the callback that sets it. The int
 * argument is unused.
 */
package shared;

public final class AppState {
    public boolean on;

    public AppState(int unused) {
    }
}
