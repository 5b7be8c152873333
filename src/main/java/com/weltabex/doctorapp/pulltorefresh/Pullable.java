/*
 * Lets a view report whether it can currently be pulled down or up.
 */
package com.weltabex.doctorapp.pulltorefresh;

public interface Pullable {
    boolean canPullDown();

    boolean canPullUp();
}
