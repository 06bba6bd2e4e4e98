/*
 * Declares a no-argument close operation with no result.
 */
package com.ralratra.mixin;

public interface Closeable {

    void close();

}
