/*
 * Runs the consumer on each remaining element, in order, and leaves the iterator exhausted.
 */
package com.yy.sword.plugin.leak;

import androidx.core.util.Consumer;

import java.util.Iterator;

class IteratorUtil {

    static <T> void forEach(Iterator<T> iterator, Consumer<T> consumer) {
        while (iterator.hasNext()) {
            consumer.accept(iterator.next());
        }
    }
}
