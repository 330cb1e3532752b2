/*
 * Starts the service by parsing the arguments into a Configuration and building one shared index
 * behind a SubscriptionProcessor sized by the configured thread count. It then serves
 * SubscriptionServlet on the configured port until the server stops.
 */
package com.hivemq.tha.sar.qa.artifact;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;
import org.jetbrains.annotations.NotNull;

public class SubscriptionServer {
    private static final @NotNull String PATH = "/subscriptions/*";

    public static void main(final @NotNull String @NotNull [] args) throws Exception {
        final Configuration configuration = new Configuration(args);
        // Both singletons are published before the server starts, because the servlet reads them
        // through getInstance on every request.
        Configuration.setInstance(configuration);
        final SubscriptionIndexFromHell index = new SubscriptionIndexFromHell();
        final SubscriptionProcessor processor = new SubscriptionProcessor(index, configuration.getThreadCount());
        SubscriptionProcessor.setInstance(processor);

        final Server server = new Server(configuration.getPort());

        final ServletHandler servletHandler = new ServletHandler();
        servletHandler.addServletWithMapping(SubscriptionServlet.class, PATH);

        server.setHandler(servletHandler);
        server.start();

        System.out.println("Server is running on: http://localhost:" + configuration.getPort());

        // Block until the server stops.
        server.join();
    }
}
