/*
 * An empty interface that declares no callbacks of its own.
 */
package com.prilador.sdk;

public interface AdEventListener {
}
