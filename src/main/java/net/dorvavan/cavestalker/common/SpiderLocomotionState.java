/*
 * Names the five locomotion phases; the controller's state() returns fall recovery's current one.
 */
package net.dorvavan.cavestalker.common;

public enum SpiderLocomotionState {
    GROUNDED,
    BRACING,
    LOST_BALANCE,
    FALLING,
    RECOVERING
}
