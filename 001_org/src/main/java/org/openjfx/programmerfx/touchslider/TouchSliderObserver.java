/*
 * Single-method callback receiving each TouchSliderEvent; usable as a lambda.
 */
package org.openjfx.programmerfx.touchslider;

@FunctionalInterface
public interface TouchSliderObserver
{
    void onTouchSliderEvent( TouchSliderEvent evt );
}
