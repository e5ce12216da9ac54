/*
 * An empty interface with no methods, so implementing it adds only a type.
 */
package com.miraren.vvpoll;

public interface Marker {
}
