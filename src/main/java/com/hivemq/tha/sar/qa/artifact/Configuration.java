/*
 * Parses three positional integer arguments into one immutable settings object and keeps a static
 * shared instance that other code reads; setInstance must run before getInstance, which otherwise
 * throws a NullPointerException.
 */
package com.hivemq.tha.sar.qa.artifact;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class Configuration {
    private final int port;
    private final int threadCount;
    private final int timeoutInSeconds;
    private static @Nullable Configuration instance = null;

    Configuration(final @NotNull String @NotNull [] args) {
        if (args.length != 3) {
            throw new IllegalArgumentException(
                "Expected 3 int arguments: <port> <thread count> <timeout in seconds>"
            );
        }
        // A non-numeric value makes parseInt throw NumberFormatException, and no range is checked,
        // so a zero or negative port, thread count or timeout is accepted here.
        this.port = Integer.parseInt(args[0]);
        this.threadCount = Integer.parseInt(args[1]);
        this.timeoutInSeconds = Integer.parseInt(args[2]);
    }

    static void setInstance(final @NotNull Configuration configuration) {
        instance = configuration;
    }

    static @NotNull Configuration getInstance() {
        return Objects.requireNonNull(instance);
    }

    int getPort() {
        return this.port;
    }

    int getThreadCount() {
        return this.threadCount;
    }

    int getTimeoutInSeconds() {
        return this.timeoutInSeconds;
    }
}
