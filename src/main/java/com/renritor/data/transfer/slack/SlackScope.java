/*
 * Maps Slack OAuth scope strings such as chat:write to constants, and offers a case-insensitive
 * reverse lookup.
 */
package com.renritor.data.transfer.slack;

import java.util.Arrays;

public enum SlackScope {
    FILES("files:write"),
    CHAT("chat:write"),
    DIRECT_MESSAGES("im:write"),
    GROUP_DIRECT_MESSAGES("mpim:write");

    private final String scope;

    SlackScope(String scope) {
        this.scope = scope;

    }

    public String getScope() {
        return scope;
    }

    /**
     * Returns null for an unknown scope. The argument must be non-null because equalsIgnoreCase is
     * called on it.
     */
    public static SlackScope fromScope(String scope) {
        return Arrays.stream(values())
            .filter(capability -> scope.equalsIgnoreCase(capability.scope))
            .findFirst()
            .orElse(null);
    }
}
