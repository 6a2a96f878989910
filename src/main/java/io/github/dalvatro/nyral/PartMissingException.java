/*
 * Checked exception carrying only a fixed message, with no cause or fields.
 */
package io.github.dalvatro.nyral;

final class PartMissingException extends Exception {
    public PartMissingException() {
        super("part not available");
    }
}
