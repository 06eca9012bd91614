/*
 * Base for the Slack Web API clients. It fixes the API base from the slack.url system property
 * plus "/api" and sends form-encoded POSTs whose JSON replies are parsed into maps. SlackResponse
 * wraps such a map: it strips the ok and error fields and throws when ok is not true, so a
 * response that has been built successfully means the call succeeded.
 */
package com.renritor.data.transfer.slack.client;

import com.renritor.rest.client.AbstractRestClient;
import com.renritor.rest.client.interceptor.HttpInterceptor;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.utils.CommonUtils;

abstract class AbstractSlackClient extends AbstractRestClient {
    /**
     * Computed once when the class loads, so changing the slack.url property later has no effect.
     */
    protected static final String SLACK_API_URL = System.getProperty("slack.url", "https://slack.com") + "/api";
    protected static final URI API_URI = URI.create(SLACK_API_URL);
    protected static final Type RESPONSE_TYPE = JSONUtils.MAP_TYPE_TOKEN;

    protected AbstractSlackClient(List<HttpInterceptor> interceptors) {
        super(SLACK_API_URL, interceptors);
    }

    /**
     * Drops entries whose value is null, URL-encodes each key and value, and joins them with "&".
     * For example, channel=C1 and text "a b" become "channel=C1&text=a+b". The endpoint goes to
     * buildUri with an empty query map.
     */
    protected Map<String, Object> executeSlackRequest(String endpoint, Map<String, ?> parameters)
        throws DBException {
        String body = parameters.entrySet()
            .stream()
            .filter(entry -> entry.getValue() != null)
            .map(entry -> encodeFormValue(entry.getKey()) + "=" + encodeFormValue(entry.getValue().toString()))
            .collect(Collectors.joining("&"));
        return execute(
            HttpRequest.newBuilder(buildUri(endpoint, Map.of()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)),
            RESPONSE_TYPE
        );
    }

    private String encodeFormValue(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    protected static class SlackResponse {
        private final String error;
        protected final Map<String, Object> details;

        /**
         * Copies the response into a LinkedHashMap, so removing ok and error leaves the caller's
         * map untouched and the details keep their order for the error text. ok accepts Boolean
         * true or any case of the string "true". Only a string error is kept.
         */
        protected SlackResponse(Map<String, Object> response) throws DBException {
            Map<String, Object> details = new LinkedHashMap<>(response);
            Object okValue = details.remove("ok");
            boolean ok = Boolean.TRUE.equals(okValue)
                || okValue instanceof String value && Boolean.parseBoolean(value);
            Object error = details.remove("error");
            this.error = error instanceof String value ? value : null;
            this.details = details;

            if (!ok) {
                throw new DBException(getErrorMessage());
            }
        }

        /**
         * For example, error "channel_not_found" with a leftover "warning" entry gives
         * "channel_not_found. Details: {\"warning\":...}".
         */
        protected String getErrorMessage() {
            String message = CommonUtils.isEmpty(error) ? "Unknown Slack API error" : error;
            if (!details.isEmpty()) {
                message += ". Details: " + JSONUtils.GSON.toJson(details);
            }
            return message;
        }

        /**
         * Removes the key from the given map, so repeated calls consume the details one by one. A
         * missing, non-string or empty value throws, with the remaining map pretty-printed in the
         * message.
         */
        protected static String obtainFromDetails(Map<String, Object> response, String key) throws DBException {
            Object value = response.remove(key);
            String result = value instanceof String string ? string : null;

            if (CommonUtils.isEmpty(result)) {
                throw new DBException(
                    "Slack returned an empty value for '%s' in response. Details: ".formatted(key)
                        + JSONUtils.PRETTY_GSON.toJson(response)
                );
            }
            return result;
        }
    }
}
