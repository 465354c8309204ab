/*
 * Stores three public int fields and returns each one through the matching Interface accessor.
 */
package org.dorrotra.Class;

public class WireClass implements Interface {

    public void WireClass(){

    }
    /**
     * Each field stays zero until a caller assigns it directly.
     */
    public int m_art1;
    public int m_art2;
    public int m_art3;

    @Override
    public int atr1() {
        return m_art1;
    }

    @Override
    public int atr2() {
        return m_art2;
    }

    @Override
    public int atr3() {
        return m_art3;
    }
}
