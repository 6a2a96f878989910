/*
 * One rule of ErrorText: when any keyword occurs in an error message, the message is replaced by
 * the string resource messageRes.
 */
package core;

import java.util.List;

public final class ErrorRule {
    public final List<String> keywords;
    public final Integer messageRes;

    public ErrorRule(List<String> keywords, Integer messageRes) {
        this.keywords = keywords;
        this.messageRes = messageRes;
    }
}
