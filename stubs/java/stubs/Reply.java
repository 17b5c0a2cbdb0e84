// Stand-in for the app's API server, for tests and manual tries; NOT the real server.
// Reply: what an endpoint of the stand-in server answers (status, body, content type).
package stubs;

public final class Reply {
    public final int status;
    public final String body;
    public final String contentType;

    public Reply(int status, String body, String contentType) {
        this.status = status;
        this.body = body == null ? "" : body;
        this.contentType = contentType;
    }

    /** 200 with a JSON body; value is a JSONObject, JSONArray or anything whose toString() is JSON. */
    public static Reply json(Object value) {
        return new Reply(200, String.valueOf(value), "application/json; charset=utf-8");
    }

    /** 200 with a plain text body. */
    public static Reply text(String text) {
        return new Reply(200, text, "text/plain; charset=utf-8");
    }

    /** Any status with a plain text body ("" for none), e.g. Reply.status(401, ""). */
    public static Reply status(int status, String body) {
        return new Reply(status, body, "text/plain; charset=utf-8");
    }
}
