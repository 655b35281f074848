/*
 * Interface of three void methods that take no arguments and return nothing.
 */
package org.ixvoro.mediautils.useless;

public interface IAudio {
    void iaa();

    void iab();

    void iac();
}
