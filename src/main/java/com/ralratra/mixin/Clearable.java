/*
 * Declares a clear operation that returns a list of T.
 */
package com.ralratra.mixin;

import java.util.List;

public interface Clearable<T> {

    List<T> clear();

}
