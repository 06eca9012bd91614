/*
 * Slack Web API client that authenticates with a token. Every request passes through an
 * interceptor that adds the Bearer header only for URIs under the configured API scheme, host and
 * path, so URLs outside that prefix are called without it. A second interceptor collects the
 * granted scopes from auth.test response headers for getCapabilities. sendFiles runs a three-step
 * upload: it asks for an upload URL per file, POSTs each file's bytes, and then completes all file
 * IDs in one call to the conversation.
 */
package com.renritor.data.transfer.slack.client;

import com.renritor.data.transfer.slack.profile.SlackConnectionResult;
import com.renritor.rest.client.interceptor.HttpInterceptor;
import com.renritor.rest.client.interceptor.HttpRequestWrapper;
import com.renritor.rest.client.interceptor.HttpResponseWrapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class SlackClient extends AbstractSlackClient {
    private static final String OAUTH_SCOPES_HEADER = "x-oauth-scopes";

    private static final String ENDPOINT_AUTH_TEST = "auth.test";
    private static final String ENDPOINT_POST_MESSAGE = "chat.postMessage";
    private static final String ENDPOINT_GET_UPLOAD_URL = "files.getUploadURLExternal";
    private static final String ENDPOINT_COMPLETE_UPLOAD = "files.completeUploadExternal";

    private final ScopeResponseInterceptor scopeResponseInterceptor;

    public SlackClient(String token) {
        this(token, new ScopeResponseInterceptor());
    }

    /**
     * The same scope interceptor is both registered in the chain and kept in a field, so
     * getCapabilities can read what it collected.
     */
    private SlackClient(String token, ScopeResponseInterceptor scopeResponseInterceptor) {
        super(List.of(
            createAuthorizationInterceptor(token),
            scopeResponseInterceptor
        ));
        this.scopeResponseInterceptor = scopeResponseInterceptor;
    }

    public SlackConnectionResult getCapabilities() throws DBException {
        // The try-with-resources clears the collected scopes on exit. The returned set is copied
        // before close runs, so each call reports only the scopes from its own request, and a
        // failed auth.test also leaves the set empty.
        try (scopeResponseInterceptor) {
            new SlackResponse(executePostRequestVal(ENDPOINT_AUTH_TEST, Map.of(), RESPONSE_TYPE));
            return new SlackConnectionResult(true, null, scopeResponseInterceptor.getScopes());
        }
    }

    public void sendMessage(DBRProgressMonitor monitor, String conversationId, String message)
        throws DBException {
        // One unit of work, finished when the chat.postMessage response proves ok.
        monitor.beginTask("Send Slack message", 1);
        try {
            new SlackResponse(executeSlackRequest(
                ENDPOINT_POST_MESSAGE,
                Map.of("channel", conversationId, "text", message)
            ));
            monitor.worked(1);
        } finally {
            monitor.done();
        }
    }

    public void sendFiles(DBRProgressMonitor monitor, String conversationId, List<Path> files, String initialComment)
        throws DBException {
        // An empty list returns without any Slack call and without touching the monitor.
        if (files.isEmpty()) {
            return;
        }

        // Two units per file (URL request and upload) plus one for completion. For example, 3
        // files give 7 units.
        monitor.beginTask("Send files to Slack", files.size() * 2 + 1);
        try {
            List<UploadFile> uploadedFiles = new ArrayList<>(files.size());
            for (Path file : files) {
                // Cancellation is checked before each network step. Canceling partway throws
                // before the completion call, so the files uploaded so far are never completed.
                checkCanceled(monitor);
                UploadUrlResponse upload = getUploadUrl(file);
                monitor.worked(1);
                checkCanceled(monitor);
                uploadFile(upload.uploadUrl(), file);
                // Uses only the file name as the title, not the full path.
                uploadedFiles.add(new UploadFile(upload.fileId(), file.getFileName().toString()));
                monitor.worked(1);
            }

            checkCanceled(monitor);
            new SlackResponse(executeSlackRequest(
                ENDPOINT_COMPLETE_UPLOAD,
                completeUploadParameters(uploadedFiles, conversationId, initialComment)
            ));
            monitor.worked(1);
        } finally {
            monitor.done();
        }
    }

    private UploadUrlResponse getUploadUrl(Path file) throws DBException {
        // Validates the file locally before asking Slack for a URL. The length sent is the file
        // size at this moment.
        if (!Files.isRegularFile(file) || !Files.isReadable(file)) {
            throw new DBException("Slack upload file is not readable: " + file);
        }

        try {
            long length = Files.size(file);
            if (length == 0) {
                throw new DBException("Slack does not support uploading empty files: " + file);
            }
            Path fileName = file.getFileName();
            if (fileName == null) {
                throw new DBException("Slack upload file has no name: " + file);
            }
            return new UploadUrlResponse(executeSlackRequest(
                ENDPOINT_GET_UPLOAD_URL,
                Map.of("filename", fileName.toString(), "length", length)
            ));
        } catch (IOException e) {
            throw new DBException("Error reading Slack upload file: " + file, e);
        }
    }

    private void uploadFile(String uploadUrl, Path file) throws DBException {
        // URI.create throws an unchecked IllegalArgumentException if Slack returns a malformed
        // URL.
        URI uri = URI.create(uploadUrl);
        try {
            // Sent as raw bytes. The text response body is discarded, and the authorization
            // interceptor decides by URI prefix whether the token is attached.
            execute(
                HttpRequest.newBuilder(uri)
                    .header("Content-Type", "application/octet-stream")
                    .POST(HttpRequest.BodyPublishers.ofFile(file)),
                String.class
            );
        } catch (IOException e) {
            throw new DBException("Error opening Slack upload file: " + file, e);
        }
    }

    private void checkCanceled(DBRProgressMonitor monitor) throws DBException {
        if (monitor.isCanceled()) {
            throw new DBException("Slack operation was canceled");
        }
    }

    /**
     * A LinkedHashMap allows a null initial_comment, which Map.of would reject, and
     * executeSlackRequest then omits it. files is a JSON array such as
     * [{"id":"F1","title":"a.csv"}].
     */
    private Map<String, Object> completeUploadParameters(
        List<UploadFile> files,
        String conversationId,
        String initialComment
    ) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("files", gson.toJson(files));
        parameters.put("channel_id", conversationId);
        parameters.put("initial_comment", initialComment);
        return parameters;
    }

    private static HttpInterceptor createAuthorizationInterceptor(String token) {
        return chain -> {
            HttpRequestWrapper request = chain.request();
            URI uri = request.uri();
            // Scheme and host are compared case-insensitively. With the default base the path must
            // start with "/api/", so a path like "/apix" gets no token.
            if (API_URI.getScheme().equalsIgnoreCase(uri.getScheme())
                && API_URI.getHost().equalsIgnoreCase(uri.getHost())
                && uri.getPath().startsWith(API_URI.getPath() + "/")) {
                request.withHeader(
                    "Authorization",
                    "Bearer " + token
                );
            }
            return chain.proceed(request);
        };
    }

    // Collects the OAuth scopes reported in the auth.test response headers
    private static final class ScopeResponseInterceptor implements HttpInterceptor, AutoCloseable {
        /**
         * Accumulates across requests until close is called.
         */
        private final Set<String> responseScopes = new HashSet<>();

        private Set<String> getScopes() {
            return Set.copyOf(responseScopes);
        }

        @Override
        public HttpResponseWrapper intercept(Chain chain) throws IOException, InterruptedException {
            HttpResponseWrapper response = chain.proceed(chain.request());
            // Only auth.test responses are read, and the header name is matched
            // case-insensitively. Values are split on commas, trimmed and stripped of blanks, so
            // "chat:write, files:write" yields two scopes.
            if (chain.request().uri().getPath().equals(API_URI.getPath() + "/" + ENDPOINT_AUTH_TEST)) {
                response.headers().entrySet()
                    .stream()
                    .filter(entry -> OAUTH_SCOPES_HEADER.equalsIgnoreCase(entry.getKey()))
                    .flatMap(entry -> entry.getValue().stream())
                    .flatMap(value -> Arrays.stream(value.split(",")))
                    .map(String::trim)
                    .filter(scope -> !scope.isEmpty())
                    .forEach(responseScopes::add);
            }
            return response;
        }

        @Override
        public void close() {
            responseScopes.clear();
        }
    }

    /**
     * The super constructor has already checked ok and removed ok and error. The two fields are
     * then taken from details in order, so a missing upload_url throws before file_id is checked.
     */
    private static class UploadUrlResponse extends SlackResponse {
        private final String uploadUrl;
        private final String fileId;

        private UploadUrlResponse(Map<String, Object> response) throws DBException {
            super(response);
            this.uploadUrl = obtainFromDetails(details, "upload_url");
            this.fileId = obtainFromDetails(details, "file_id");
        }

        private String uploadUrl() {
            return uploadUrl;
        }

        private String fileId() {
            return fileId;
        }
    }

    /**
     * Serialized into the files parameter of the completion call, with its component names as JSON
     * keys.
     */
    private record UploadFile(String id, String title) {
    }
}
