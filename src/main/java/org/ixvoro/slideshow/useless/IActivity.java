/*
 * Interface of two void methods that take no arguments and return nothing.
 */
package org.ixvoro.slideshow.useless;

public interface IActivity {
    void notWork();

    void useless();
}
