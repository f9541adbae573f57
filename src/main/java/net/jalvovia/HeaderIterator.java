/*
 * Adds no methods to Iterator<Object>, so next() returns Object and callers must cast.
 */
package net.jalvovia;

import java.util.Iterator;

public interface HeaderIterator extends Iterator<Object> {

}
