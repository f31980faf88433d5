/*
 * Display modes the base service derives from ambient state and screen properties.
 */
package com.watchface.core;

public enum WatchMode {
    INTERACTIVE,
    AMBIENT,
    BURN_IN,
    LOW_BIT,
    LOW_BIT_BURN_IN
}
