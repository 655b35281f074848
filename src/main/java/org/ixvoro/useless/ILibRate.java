/*
 * Interface of three void methods that take no arguments and return nothing.
 */
package org.ixvoro.useless;

public interface ILibRate {
    void ilra();

    void ilrb();

    void ilrc();
}
