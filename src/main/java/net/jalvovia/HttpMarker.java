/*
 * Declares no methods, so any class may implement it without adding behaviour.
 */
package net.jalvovia;

public interface HttpMarker {

}
