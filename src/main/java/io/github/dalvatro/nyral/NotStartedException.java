/*
 * Checked exception that wraps another exception and reuses its message.
 */
package io.github.dalvatro.nyral;

final class NotStartedException extends Exception {
    public NotStartedException(java.lang.Exception cause) {
        super(cause.getMessage(),
                cause);
    }
}
