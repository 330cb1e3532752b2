package com.hivemq.tha.sar.qa.artifact;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs every index operation on a fixed pool of threadCount threads. Callers get a Future and
 * choose how long to wait on it.
 */
class SubscriptionProcessor {
    private static @Nullable SubscriptionProcessor instance = null;
    private final @NotNull SubscriptionIndexFromHell index;
    private final @NotNull ExecutorService executorService;

    SubscriptionProcessor(final @NotNull SubscriptionIndexFromHell index, final int threadCount) {
        this.index = index;
        // ThreadPoolExecutor rejects a threadCount below 1 with IllegalArgumentException. With
        // several threads, queued tasks may run concurrently and finish out of order. The index's
        // copy-on-write list takes concurrent adds and reads.
        this.executorService = new ThreadPoolExecutor(
            threadCount,
            // Since the work queue is unbounded, this can be ignored.
            threadCount,
            // Irrelevant since the core pool size equals maximum pool size.
            0,
            TimeUnit.SECONDS,
            // Unbounded work queue.
            new LinkedBlockingQueue<>()
        );
    }

    static void setInstance(final @NotNull SubscriptionProcessor processor) {
        instance = processor;
    }

    static @NotNull SubscriptionProcessor getInstance() {
        return Objects.requireNonNull(instance);
    }

    /** Enqueue a subscription for processing.
     * @param topicFilter The topic filter for the new subscription.
     * @param clientId The client ID of the client requesting the new subscription.
     */
    @NotNull Future<Void> addSubscription(final @NotNull String topicFilter, final @NotNull String clientId) {
        // An exception from the index reaches the caller as an ExecutionException from Future.get.
        // A caller that stops waiting does not cancel the task, so the subscription may still be
        // added afterwards.
        return executorService.submit(() -> {
            return rethrowOnThrowable(() -> {
                index.addSubscription(topicFilter, clientId);
                return null;
            });
        });
    }

    /** Get the matching subscribers for the specified <code>topic</code>.
     *
     * @param topic The topic for which to find the subscribers.
     *
     * @return The matching subscribers.
     */
    @NotNull Future<@NotNull List<@NotNull String>> getMatchingSubscribers(final @NotNull String topic) {
        return executorService.submit(() -> {
            // rethrowOnThrowable is declared nullable, but the index never returns null here.
            return Objects.requireNonNull(rethrowOnThrowable(() -> index.getMatchingSubscribers(topic)));
        });
    }

    /** Get the count of active subscriptions.
     *
     * @return The count of active subscriptions.
     */
    @NotNull Future<@NotNull Long> getSubscriptionCount() {
        return executorService.submit(() -> {
            return Objects.requireNonNull(rethrowOnThrowable(() -> index.getSubscriptionCount()));
        });
    }

    private <T> @Nullable T rethrowOnThrowable(final @NotNull Supplier<T> supplier) {
        try {
            return supplier.get();
        }
        // Any failure is propagated to the caller instead of blocking the worker thread.
        catch (final Throwable throwable) {
            throw throwable;
        }
    }
}
