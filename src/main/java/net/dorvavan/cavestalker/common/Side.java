/*
 * Maps a leg index to a body side; the sign gives the x direction of that side.
 */
package net.dorvavan.cavestalker.common;

public enum Side {
    LEFT(-1.0D),
    RIGHT(1.0D);

    private final double sign;

    Side(double sign) {
        this.sign = sign;
    }

    public double sign() {
        return sign;
    }

    /**
     * Parity decides the side: index 3 is odd, so RIGHT with sign +1; index 0 is LEFT.
     */
    public static Side fromLegIndex(int index) {
        return index % 2 == 0 ? LEFT : RIGHT;
    }
}
