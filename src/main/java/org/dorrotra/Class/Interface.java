/*
 * Declares three no-argument accessors that each return an int value.
 */
package org.dorrotra.Class;

public interface Interface {
    int atr1();
    int atr2();
    int atr3();
}
