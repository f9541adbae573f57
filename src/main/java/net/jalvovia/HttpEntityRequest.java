/*
 * Extends HttpRequest with a body from getEntity() and a boolean expectContinue() query.
 */
package net.jalvovia;

public interface HttpEntityRequest extends HttpRequest {
    boolean expectContinue();

    HttpEntity getEntity();
}
