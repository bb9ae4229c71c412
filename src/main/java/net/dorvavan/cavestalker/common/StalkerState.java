/*
 * Lists six behaviour states, from dormant through biting to fleeing.
 */
package net.dorvavan.cavestalker.common;

public enum StalkerState {
    DORMANT,
    STALK,
    THREATENED,
    BITE,
    REPOSITION,
    FLEE
}
