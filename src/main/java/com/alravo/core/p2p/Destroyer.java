/*
 * One-method interface; implementers decide what destroy() tears down.
 */
package com.alravo.core.p2p;

public interface Destroyer {
    void destroy();
}
