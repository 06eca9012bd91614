/*
 * Carries the result of a Slack capability query: a success flag, the error text and the granted
 * scope strings.
 */
package com.renritor.data.transfer.slack.profile;

import java.util.Set;

public record SlackConnectionResult(boolean ok, String error, Set<String> oauthScopes) {
}
