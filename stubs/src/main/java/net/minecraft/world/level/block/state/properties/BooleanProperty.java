// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.BooleanProperty.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) {
        super(name);
    }

    /** Stand-in plumbing: a new boolean property. */
    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }
}
