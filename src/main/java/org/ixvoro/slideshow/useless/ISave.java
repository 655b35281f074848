/*
 * Interface of three void methods that take no arguments and return nothing.
 */
package org.ixvoro.slideshow.useless;

public interface ISave {
    void isa();

    void isb();

    void isc();
}
