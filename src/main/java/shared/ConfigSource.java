/*
 * A mutable holder for one captured value, shared between a caller and the callback that fills
 * it (a main-thread task, a dialog listener). The int argument is unused.
 */
package shared;

public final class ConfigSource {
    public Object value;

    public ConfigSource(int unused) {
    }
}
