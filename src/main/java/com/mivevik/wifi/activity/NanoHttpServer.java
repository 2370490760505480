/*
 * Adapts NanoHTTPD to a smaller Request interface. The session callback wraps the session's URI
 * and headers and forwards to serve(Request), which subclasses override; without an override every
 * request gets a plain-text 404.
 */
package com.mivevik.wifi.activity;

import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP server base over NanoHTTPD. Subclasses answer a Request in serve(Request); this one answers
 * 404 to everything.
 */
public class NanoHttpServer extends NanoHTTPD {

    /**
     * What a subclass reads of an HTTP request: its path and its headers, names in lower case.
     */
    public interface Request {
        String getUri();

        Map<String, String> getHeaders();
    }

    public NanoHttpServer(int port) {
        super(port);
    }

    @Override
    public Response serve(final IHTTPSession session) {
        // The anonymous Request reads from the live session on every call instead of holding
        // copies.
        return serve(new Request() {
            @Override
            public String getUri() {
                return session.getUri();
            }

            @Override
            public Map<String, String> getHeaders() {
                return session.getHeaders();
            }
        });
    }

    /**
     * Override point for subclasses; left as is, every path answers 404 Not Found.
     */
    public Response serve(Request request) {
        return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }
}
