/*
 * Holds the Slack-specific parts of the OAuth exchange that both code handlers share. It builds
 * the authorize URL according to the scope type, flattens the token reply into a String map and
 * formats scope sets. extractResponse lifts the four token fields to plain top-level keys even
 * when the reply nests them, then copies every remaining top-level entry.
 */
package com.renritor.data.transfer.slack.client;

import com.renritor.data.transfer.slack.SlackScope;
import com.renritor.data.transfer.slack.profile.SlackOAuthProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.utils.oauth.code.OAuthRequestURLBuilder;

class SlackOAuthProtocol {
    private final SlackOAuthProfile.AuthorizationParameters.ScopeType scopeType;

    SlackOAuthProtocol(SlackOAuthProfile.AuthorizationParameters.ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    String buildAuthUrl(
        String authUrl,
        String clientId,
        String redirectUri,
        String scope,
        String codeChallenge,
        String state
    ) throws IOException {
        // A null scope stops the flow before any URL is built, while an empty string passes.
        if (scope == null) {
            throw new IOException("Slack OAuth scopes are not configured");
        }
        OAuthRequestURLBuilder builder = new OAuthRequestURLBuilder(authUrl)
            .withClientId(clientId)
            .withRedirectURI(redirectUri);
        // User tokens request scopes under user_scope with the builder's default scope turned off.
        // Any other type, including a null scope type, uses the standard scope parameter.
        if (scopeType == SlackOAuthProfile.AuthorizationParameters.ScopeType.USER) {
            builder.withParam("user_scope", scope).disableDefaultScope();
        } else {
            builder.withScope(scope);
        }
        if (codeChallenge != null) {
            builder.withCodeChallenge(codeChallenge);
        }
        if (state != null) {
            builder.withState(state);
        }
        return builder.build();
    }

    Map<String, String> extractResponse(HttpResponse<String> response) throws IOException {
        try {
            // Any runtime failure while parsing or reading values is caught below and rethrown as
            // IOException, which the client reports as an authorization error.
            JsonObject json = JSONUtils.GSON.fromJson(response.body(), JsonObject.class);
            if (json == null) {
                throw new IOException("Empty Slack OAuth response");
            }
            Map<String, String> values = new LinkedHashMap<>();
            moveValue(json, values, "access_token");
            moveValue(json, values, "refresh_token");
            moveValue(json, values, "expires_in");
            moveValue(json, values, "token_type");
            // Leftover primitives keep their text, while objects, arrays and JSON null are stored
            // as their JSON text.
            json.entrySet().forEach(entry -> values.put(
                entry.getKey(),
                entry.getValue().isJsonPrimitive()
                    ? entry.getValue().getAsString()
                    : JSONUtils.GSON.toJson(entry.getValue())));
            return values;
        } catch (RuntimeException e) {
            throw new IOException("Invalid Slack OAuth response", e);
        }
    }

    static String joinScopes(Set<SlackScope> scopes) {
        // Sorting removes the dependence on set order, so chat:write and channels:read always join
        // as "channels:read,chat:write".
        return scopes.stream()
            .map(SlackScope::getScope)
            .sorted()
            .collect(Collectors.joining(","));
    }

    private void moveValue(JsonObject json, Map<String, String> values, String key) {
        JsonElement value = findAndRemove(json, key);
        if (value != null) {
            values.put(key, value.getAsString());
        }
    }

    // Looks for a primitive value by key, descending into nested objects, and removes it where found
    private JsonElement findAndRemove(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value != null && value.isJsonPrimitive()) {
            return json.remove(key);
        }
        // Nested objects are searched depth-first in member order, and arrays are skipped. For
        // {"team":{},"authed_user":{"access_token":"x"}}, the value x is removed from authed_user.
        for (JsonElement element : json.asMap().values()) {
            if (element.isJsonObject()) {
                value = findAndRemove(element.getAsJsonObject(), key);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }
}
