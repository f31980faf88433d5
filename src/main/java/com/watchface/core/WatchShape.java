/*
 * Screen outline, taken from whether the window insets report a round screen.
 */
package com.watchface.core;

public enum WatchShape {
    ROUND,
    SQUARE
}
