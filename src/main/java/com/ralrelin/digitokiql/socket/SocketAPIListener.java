package com.ralrelin.digitokiql.socket;

import okhttp3.Request;
import okhttp3.WebSocketListener;

/**
 * Base for the app's socket listeners; each screen subclasses it and overrides onMessage.
 */
public class SocketAPIListener extends WebSocketListener {

    /**
     * OkHttp accepts http, https, ws and wss URLs and throws IllegalArgumentException for a
     * malformed or null one.
     */
    public Request getSocketRequest(String url) {
        return new Request.Builder().url(url).build();
    }
}
