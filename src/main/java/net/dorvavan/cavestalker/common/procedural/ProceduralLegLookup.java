package net.dorvavan.cavestalker.common.procedural;

public final class ProceduralLegLookup {
    /**
     * Holds static helpers only, so no instance is ever made.
     */
    private ProceduralLegLookup() {
    }

    /**
     * Body plans add each pair with its negative-x leg first, so even indices are the left legs
     * (negative local x) and odd indices the right ones.
     */
    public static boolean isLeftLeg(int index) {
        return index % 2 == 0;
    }
}
