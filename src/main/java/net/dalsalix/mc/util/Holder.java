/*
 * A mutable box; lambdas can write its public value, which they cannot do with captured locals.
 */
package net.dalsalix.mc.util;

/**
 * Simple holder.
 */
public class Holder<T> {
        public T value;

        public Holder() {
        }

        public Holder(T value) {
            this.value = value;
        }
    }
