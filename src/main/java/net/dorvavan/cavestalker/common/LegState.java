package net.dorvavan.cavestalker.common;

/**
 * Stages one leg can be in, from planted through a step, plus disabled.
 */
public enum LegState {
    PLANTED,
    SEARCHING,
    LIFTING,
    SWINGING,
    PLACING,
    DISABLED
}
