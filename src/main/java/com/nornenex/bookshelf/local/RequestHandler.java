/*
 * Contract for a server route: matches tests the request target, and handle writes the reply
 * through the connection.
 */
package com.nornenex.bookshelf.local;

public interface RequestHandler {
    boolean matches(String uri);
    void handle(String uri, HttpConnection connection) throws Exception;
}
