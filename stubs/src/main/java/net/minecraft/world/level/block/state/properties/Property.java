// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.Property: a named block-state property.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    /** Stand-in plumbing: the property name, e.g. "persistent". */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
