/*
 * Lists four gait modes: stalk, crawl, burst and threat.
 */
package net.dorvavan.cavestalker.common;

public enum StalkerGait {
    STALK,
    CRAWL,
    BURST,
    THREAT
}
