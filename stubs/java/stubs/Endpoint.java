// Stand-in for the app's API server, for tests and manual tries; NOT the real server.
// Endpoint: one route of the stand-in server.
package stubs;

import java.util.Map;

import org.json.JSONObject;

@FunctionalInterface
public interface Endpoint {
    /**
     * @param query the URL-decoded parameters of the query and of a POST's form body (UTF-8, '+' is a space)
     * @param data  the server's mutable in-memory data (see ApiServer.data())
     */
    Reply handle(Map<String, String> query, JSONObject data) throws Exception;
}
