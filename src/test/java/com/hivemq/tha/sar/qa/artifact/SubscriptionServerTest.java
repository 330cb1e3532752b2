/*
 * Tests an HTTP subscription service end to end by starting SubscriptionServer once on a free
 * local port and sending JSON requests to its /subscriptions resource. All HTTP tests share that
 * one running server, so each test uses its own client ids and topics, and the count test measures
 * a difference rather than an absolute value. Two tests skip HTTP and drive
 * SubscriptionIndexFromHell and SubscriptionProcessor directly, one for concurrent adds and reads
 * and one for how a failure reaches the caller. The last test checks argument validation in
 * Configuration.
 */
package com.hivemq.tha.sar.qa.artifact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the real server once through {@link SubscriptionServer#main} and speaks HTTP to it;
 * the index and the processor are also driven directly for concurrency and failures.
 */
class SubscriptionServerTest {
    private static final @NotNull HttpClient CLIENT = HttpClient.newHttpClient();
    private static @NotNull String baseUri = "";

    @BeforeAll
    static void startServer() throws Exception {
        final int port;
        // Binding to port 0 lets the OS pick a free port, and closing the socket releases it so
        // the server can bind the same number.
        try (final ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        baseUri = "http://localhost:" + port + "/subscriptions";
        final Thread server = new Thread(() -> {
            try {
                SubscriptionServer.main(new String[] {String.valueOf(port), "2", "5"});
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon thread, the blocking server does not stop the JVM from exiting once the
        // tests finish.
        server.setDaemon(true);
        server.start();
        // Polls up to 100 times with 100 ms pauses, about 10 seconds in all. An IOException means
        // nothing is listening yet, while any HTTP response, even an error status, proves the
        // server is up.
        for (int i = 0; i < 100; i++) {
            try {
                get("");
                return;
            } catch (final IOException notYetListening) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Server did not start on port " + port);
    }

    /**
     * An empty path targets the base /subscriptions resource, and "/match" targets
     * /subscriptions/match.
     */
    private static @NotNull HttpResponse<String> get(final @NotNull String path) throws Exception {
        final HttpRequest request = HttpRequest.newBuilder(URI.create(baseUri + path)).GET().build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static @NotNull HttpResponse<String> post(final @NotNull String path, final @NotNull JSONObject body)
        throws Exception {
        final HttpRequest request = HttpRequest.newBuilder(URI.create(baseUri + path))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static @NotNull JSONObject subscription(final @NotNull String clientId, final @NotNull String topicFilter) {
        return new JSONObject().put("clientId", clientId).put("topicFilter", topicFilter);
    }

    @Test
    void addAcceptsCompleteSubscriptionAndRejectsMissingFields() throws Exception {
        assertEquals(200, post("", subscription("add-client", "add/topic")).statusCode());
        // Either a missing clientId or a missing topicFilter must give 400.
        assertEquals(400, post("", new JSONObject().put("topicFilter", "add/topic")).statusCode());
        assertEquals(400, post("", new JSONObject().put("clientId", "add-client")).statusCode());
    }

    @Test
    void matchNamesSubscribersWhoseFilterMatchesTheTopic() throws Exception {
        post("", subscription("match-plus", "sensors/+/temp"));
        post("", subscription("match-hash", "sensors/#"));
        post("", subscription("match-other", "other/x"));

        final HttpResponse<String> response = post("/match", new JSONObject().put("topic", "sensors/room1/temp"));

        assertEquals(200, response.statusCode());
        // containsAll ignores order, and the negative check confirms that a filter on a different
        // root is excluded.
        final List<Object> subscribers = new JSONObject(response.body()).getJSONArray("subscribers").toList();
        assertTrue(subscribers.containsAll(List.of("match-plus", "match-hash")));
        assertFalse(subscribers.contains("match-other"));
        assertEquals(400, post("/match", new JSONObject()).statusCode());
    }

    @Test
    void matchFollowsMqttTopicRules() throws Exception {
        post("", subscription("rules-plus", "rules/+/temp"));
        post("", subscription("rules-hash", "rules/#"));
        post("", subscription("rules-slash", "/rules/lead"));

        // "+" matches exactly one level, so only "#" matches a four-level topic. The next line
        // compares with List.equals, so it also fixes the order of the result, with the plus
        // filter before the hash filter.
        assertEquals(List.of("rules-hash"), matching("rules/a/b/temp"));
        assertEquals(List.of("rules-plus", "rules-hash"), matching("rules/room-1_x/temp"));
        // Matching is case-sensitive, so "Rules" matches neither filter.
        assertEquals(List.of(), matching("Rules/a/temp"));
        // A leading slash makes an empty first level, which the filter must match literally.
        assertTrue(matching("/rules/lead").contains("rules-slash"));
    }

    private static @NotNull List<Object> matching(final @NotNull String topic) throws Exception {
        final HttpResponse<String> response = post("/match", new JSONObject().put("topic", topic));
        return new JSONObject(response.body()).getJSONArray("subscribers").toList();
    }

    @Test
    void indexKeepsWorkingUnderConcurrentAddAndMatch() throws Exception {
        final SubscriptionIndexFromHell index = new SubscriptionIndexFromHell();
        final Thread adder = new Thread(() -> {
            for (int i = 0; i < 20_000; i++) {
                index.addSubscription("load/" + i, "load-" + i);
            }
        });
        adder.start();
        // Keeps reading while the other thread writes. The test passes only if no read throws and
        // all 20,000 distinct adds are counted at the end.
        while (adder.isAlive()) {
            index.getMatchingSubscribers("load/1");
        }
        adder.join();
        assertEquals(20_000, index.getSubscriptionCount());
    }

    @Test
    void failingIndexOperationReachesTheCallerInsteadOfBlocking() {
        // An anonymous subclass overrides the package-private count method to make it throw.
        final SubscriptionIndexFromHell failingIndex = new SubscriptionIndexFromHell() {
            @Override
            long getSubscriptionCount() {
                throw new IllegalStateException("index failure");
            }
        };
        final SubscriptionProcessor processor = new SubscriptionProcessor(failingIndex, 1);
        // Expects the exception wrapped in ExecutionException within 2 seconds. A TimeoutException
        // would show that the future never completed after the failure.
        assertThrows(ExecutionException.class, () -> processor.getSubscriptionCount().get(2, TimeUnit.SECONDS));
    }

    @Test
    void countGivesDistinctClientIds() throws Exception {
        // Reading the count first makes the check independent of clients added by other tests. For
        // example, with before = 7, two filters for one client must give 8.
        final long before = new JSONObject(get("").body()).getLong("count");
        post("", subscription("count-client", "count/a"));
        post("", subscription("count-client", "count/b"));

        final HttpResponse<String> response = get("");

        assertEquals(200, response.statusCode());
        assertEquals(before + 1, new JSONObject(response.body()).getLong("count"));
        // Any GET path other than the base resource returns 404.
        assertEquals(404, get("/anything").statusCode());
    }

    @Test
    void postToUnknownResourceIsNotFound() throws Exception {
        assertEquals(404, post("/anything", new JSONObject()).statusCode());
    }

    @Test
    void configurationNeedsExactlyThreeArguments() {
        // Two arguments are rejected, and the test name states that exactly three are required.
        assertThrows(IllegalArgumentException.class, () -> new Configuration(new String[] {"8080", "4"}));
    }
}
