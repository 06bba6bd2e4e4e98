/*
 * Declares a no-argument persist operation with no result.
 */
package com.ralratra.mixin;

public interface Persistable {

    void persist();

}
