package com.hivemq.tha.sar.qa.artifact;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/** A subscription index-style data structure for storing the subscriptions.
 */
class SubscriptionIndexFromHell {
    private static class Subscription {
        private final @NotNull String clientId;
        private final @NotNull Pattern topicFilterPattern;

        private Subscription(final @NotNull String clientId, final @NotNull Pattern topicFilterPattern) {
            this.clientId = clientId;
            this.topicFilterPattern = topicFilterPattern;
        }
    }

    /** A list of the subscriptions.
     */
    private final @NotNull List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    /** Add a subscription to the topic/subscription matching engine.
     * @param topicFilter The topic filter with MQTT wildcards + and #.
     * @param clientId The identifier of the client the subscription belongs to.
     */
    void addSubscription(final @NotNull String topicFilter, final @NotNull String clientId) {
        // Transfer the topic filter to a regular expression that supports
        // MQTT wildcards + and #.
        final String[] literalParts = topicFilter
            // Remove blanks and leading/trailing slashes.
            .replaceAll("( |^/|/$)", "")
            // Split at the MQTT wildcards.
            .split("[+#]", -1);
        // The MQTT wildcards in the order they appear in the topic filter.
        final String wildcards = topicFilter.replaceAll("[^+#]", "");
        // Replace MQTT wildcards by RegEx equivalents and match everything else literally.
        final StringBuilder topicFilterRegex = new StringBuilder();
        // Example "a/+/c": the parts are "a/" and "/c", the wildcards are "+", and the result is
        // \Qa/\E[^/]*\Q/c\E. Splitting with limit -1 keeps the empty part after a trailing
        // wildcard. That keeps the parts one more than the wildcards, so charAt(i - 1) stays in
        // range.
        for (int i = 0; i < literalParts.length; i++) {
            if (i > 0) {
                // "+" stays within one level and may match an empty level. "#" matches across
                // levels, so "a/#" becomes \Qa/\E.* and matches "a/b/c".
                topicFilterRegex.append(wildcards.charAt(i - 1) == '+' ? "[^/]*" : ".*");
            }
            if (!literalParts[i].isEmpty()) {
                // Quoting makes regex characters such as "." in a level match only themselves.
                topicFilterRegex.append(Pattern.quote(literalParts[i]));
            }
        }
        subscriptions.add(new Subscription(clientId, Pattern.compile(topicFilterRegex.toString())));
    }

    /** Get the clientIds of all subscriptions matching the given topic.
     * @param topic The topic.
     * @return The list of matching subscribers client IDs.
     */
    @NotNull List<@NotNull String> getMatchingSubscribers(final @NotNull String topic) {
        // Remove blanks and leading/trailing slashes, as from the topic filters.
        final String normalizedTopic = topic.replaceAll("( |^/|/$)", "");
        // matches() requires the whole topic to match. distinct() lists a client once even when
        // several of its filters match, in the order of its first matching subscription.
        return subscriptions.stream()
            .filter(subscription -> subscription.topicFilterPattern.matcher(normalizedTopic).matches())
            .map(subscription -> subscription.clientId)
            .distinct()
            .collect(Collectors.toList());
    }

    /** @return The count of distinct client IDs that hold subscriptions.
     */
    long getSubscriptionCount() {
        // Counts clients, not filters, so two filters from one client count as one.
        return subscriptions.stream()
            .map(subscription -> subscription.clientId)
            .distinct()
            .count();
    }
}
