package com.hivemq.tha.sar.qa.artifact;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Serves GET /subscriptions (distinct client count), POST /subscriptions (add a subscription) and
 * POST /subscriptions/match (lookup). Each call waits on the processor's Future for at most the
 * configured timeout in seconds.
 */
public class SubscriptionServlet extends HttpServlet {
    private static final @NotNull String GET_MATCHING_SUBSCRIBERS_RESOURCE = "match";
    private static final @NotNull String SUBSCRIPTION_COUNT_KEY = "count";
    private static final @NotNull String TOPIC_KEY = "topic";
    private static final @NotNull String TOPIC_FILTER_KEY = "topicFilter";
    private static final @NotNull String CLIENT_ID_KEY = "clientId";
    private static final @NotNull String SUBSCRIBERS_KEY = "subscribers";
    private static final @NotNull String CONTENT_TYPE_JSON = "application/json";
    private static final @NotNull String RESOURCE_DELIMITER = "/";
    // Index of the sub-resource in the split URI, e.g. "match" in "/subscriptions/match".
    private static final int RESOURCE_INDEX = 2;
    
    @Override
    public void doGet(
        final @NotNull HttpServletRequest request,
        final @NotNull HttpServletResponse response
    ) throws IOException {
        // Get number of active subscriptions.
        final String requestUri = request.getRequestURI();
        // Splitting on "/" gives a leading empty part and drops trailing empty ones.
        // "/subscriptions" and "/subscriptions/" both give two parts, and "/subscriptions/match"
        // gives three.
        final String[] requestUriParts = request.getRequestURI().split(RESOURCE_DELIMITER);
        if (requestUriParts.length > RESOURCE_INDEX) { // URI example: /subscriptions or /subscriptions/
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unsupported resource: " + requestUri);
            return;
        }
        try {
            // Reply example: {"count":2}.
            getSubscriptionCount(response);
        }
        // Waiting for the result is bounded by the configured timeout.
        catch (final TimeoutException timeoutException) {
            // Only the wait ends here; the queued task keeps running.
            response.sendError(HttpServletResponse.SC_REQUEST_TIMEOUT, timeoutException.getMessage());
        }
        // All other exceptions are internal errors.
        catch (final Exception e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    private static void getSubscriptionCount(
        final @NotNull HttpServletResponse response
    ) throws IOException, ExecutionException, InterruptedException, TimeoutException {
        // Get the count of subscriptions.
        final long subscriptionCount = SubscriptionProcessor.getInstance()
            .getSubscriptionCount()
            .get(Configuration.getInstance().getTimeoutInSeconds(), TimeUnit.SECONDS);
        // Return response as JSON.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(CONTENT_TYPE_JSON);
        final JSONObject json = new JSONObject().put(SUBSCRIPTION_COUNT_KEY, subscriptionCount);
        // println adds a line separator after the JSON.
        response.getOutputStream().println(json.toString());
    }
    
    @Override
    public void doPost(
        final @NotNull HttpServletRequest request,
        final @NotNull HttpServletResponse response
    ) throws IOException {
        final String requestBody = request.getReader()
            .lines()
            .collect(Collectors.joining());
        final JSONObject requestBodyJson = new JSONObject(requestBody);
        final String requestUri = request.getRequestURI();
        final String[] requestUriParts = request.getRequestURI().split(RESOURCE_DELIMITER);
        try {
            // Create and index a new subscription.
            // URI example: /subscriptions or /subscriptions/
            if (requestUriParts.length == RESOURCE_INDEX) {
                addSubscription(requestBodyJson, response);
            }
            // Find subscribers for the given topic.
            else if (requestUriParts[RESOURCE_INDEX].equals(GET_MATCHING_SUBSCRIBERS_RESOURCE)) {
                getMatchingSubscribers(requestBodyJson, response);                
            }
            else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unsupported resource: " + requestUri);
            }
        }
        // Waiting for the result is bounded by the configured timeout.
        catch (final TimeoutException timeoutException) {
            response.sendError(HttpServletResponse.SC_REQUEST_TIMEOUT, timeoutException.getMessage());
        }
        // All other exceptions are internal errors.
        catch (final Exception e) {
            // Also catches a JSONException from getString and an ExecutionException wrapping a
            // failure inside the index.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    private static void addSubscription(
        final @NotNull JSONObject requestBodyJson,
        final @NotNull HttpServletResponse response
    ) throws IOException, ExecutionException, InterruptedException, TimeoutException {
        // has() guards only a missing key, which gives 400. A value of another JSON type makes
        // getString throw, and doPost answers that with 500.
        final String clientId = requestBodyJson.has(CLIENT_ID_KEY) ? requestBodyJson.getString(CLIENT_ID_KEY) : null;
        // Should the client ID be missing, send an "invalid request" error.
        if (clientId == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing \"clientId\" in: " + requestBodyJson);
            return;
        }
        final String topicFilter = requestBodyJson.has(TOPIC_FILTER_KEY) ? requestBodyJson.getString(TOPIC_FILTER_KEY) : null;
        if (topicFilter == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing \"topicFilter\" in: " + requestBodyJson);
            return;
        }
        // Blocking here means 200 is sent only after the subscription is in the index, unless the
        // wait times out first.
        SubscriptionProcessor.getInstance()
            // Enqueue the task.
            .addSubscription(topicFilter, clientId)
            // Block on the task.
            .get(Configuration.getInstance().getTimeoutInSeconds(), TimeUnit.SECONDS);
        // We don't need to return anything.
        response.setStatus(HttpServletResponse.SC_OK);
    }

    private static void getMatchingSubscribers(
        final @NotNull JSONObject requestBodyJson,
        final @NotNull HttpServletResponse response
    ) throws IOException, ExecutionException, InterruptedException, TimeoutException {
        final String topic = requestBodyJson.has(TOPIC_KEY) ? requestBodyJson.getString(TOPIC_KEY) : null;
        // Should the topic be missing, send an "invalid request" error.
        if (topic == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing \"topic\" in: " + requestBodyJson);
            return;
        }
        // Enqueue the task and block on the response to the initial request.
        final List<String> subscribers = SubscriptionProcessor.getInstance()
            .getMatchingSubscribers(topic)
            .get(Configuration.getInstance().getTimeoutInSeconds(), TimeUnit.SECONDS);
        // Return response as JSON.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(CONTENT_TYPE_JSON);
        // The list becomes a JSON array, e.g. {"subscribers":["c1","c2"]}. A topic with no match
        // gives an empty array.
        final JSONObject json = new JSONObject().put(SUBSCRIBERS_KEY, subscribers);
        response.getOutputStream().println(json.toString());
    }
}
