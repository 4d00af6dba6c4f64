// Replacement-backend plumbing (test side only): sends the app's https requests, and http requests
// to hosts ending in ".example", to the local BackendServer as http://127.0.0.1:PORT/HOST/PATH?QUERY.
package org.torrolia.www.adventure.server;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class ServerRedirect {
    // The address lives in a system property: Robolectric may load this class once per sandbox,
    // but the factory is set once per JVM.
    private static final String BASE = "adventure.server";
    // Built before the factory is set, so they keep the JDK's default handlers.
    private static URL httpCtx, httpsCtx;

    private ServerRedirect() { }

    /** Points the redirect at baseUrl (e.g. "http://127.0.0.1:8080"); sets the JVM-wide factory once. */
    public static synchronized void install(String baseUrl) {
        String b = baseUrl;
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        boolean installed = System.getProperty(BASE) != null;
        System.setProperty(BASE, b);
        if (installed) return;
        try {
            httpCtx = new URL("http://127.0.0.1/");
            httpsCtx = new URL("https://127.0.0.1/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        final Handler http = new Handler(false), https = new Handler(true);
        try {
            URL.setURLStreamHandlerFactory(protocol ->
                    "https".equals(protocol) ? https : "http".equals(protocol) ? http : null);
        } catch (Error e) {
            throw new IllegalStateException("another URLStreamHandlerFactory is already set", e);
        }
    }

    static boolean redirected(URL u) {
        String h = u.getHost();
        return h != null && h.toLowerCase().endsWith(".example");
    }

    static URL target(URL u, boolean secure) throws IOException {
        if (redirected(u)) {
            String file = u.getFile();
            if (file.isEmpty()) file = "/";
            return new URL(httpCtx, System.getProperty(BASE) + "/" + u.getHost().toLowerCase() + file);
        }
        return new URL(secure ? httpsCtx : httpCtx, u.toExternalForm());
    }

    private static final class Handler extends URLStreamHandler {
        private final boolean secure;

        Handler(boolean secure) { this.secure = secure; }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u, secure).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return redirected(u) ? target(u, secure).openConnection(Proxy.NO_PROXY) : target(u, secure).openConnection(p);
        }

        @Override
        protected int getDefaultPort() { return secure ? 443 : 80; }
    }
}
