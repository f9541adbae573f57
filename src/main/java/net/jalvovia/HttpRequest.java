package net.jalvovia;

/**
 * Message with a request line; HttpEntityRequest extends it with a body.
 */
public interface HttpRequest extends HttpMessage {
    RequestLine getRequestLine();
}
