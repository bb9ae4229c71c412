// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataSerializer: the kind of a synced value and how to copy it.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** Stand-in plumbing: an independent copy of value (what reaches the client mirror). */
    T copy(T value);
}
