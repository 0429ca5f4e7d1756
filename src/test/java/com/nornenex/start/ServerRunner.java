package com.nornenex.start;

import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import standin.server.BookSiteServer;

/**
 * Robolectric's runner with the stand-in book site server: the server starts once, on a free
 * port, before Robolectric builds the application, and the JVM property nornenex.server points
 * the app at it. The server's classes are shared with the test's sandbox, so a test reaches the
 * running server through {@link #server()}.
 */
public class ServerRunner extends RobolectricTestRunner {

    private static BookSiteServer server;

    public ServerRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            server();
        } catch (RuntimeException e) {
            throw new InitializationError(e);
        }
    }

    /** The running server, started at the first call. */
    public static synchronized BookSiteServer server() {
        if (server == null) {
            try {
                BookSiteServer s = new BookSiteServer(0, BookSiteServer.DEFAULT_DATA_DIR);
                s.start();
                server = s;
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
            System.setProperty("nornenex.server", "http://127.0.0.1:" + server.getPort());
        }
        return server;
    }

    /** Each test meets the site as its data set has it: no test sees what an earlier one did there. */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        server().reset();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin.server")
                .doNotAcquireClass(ServerRunner.class)
                .build();
    }
}
