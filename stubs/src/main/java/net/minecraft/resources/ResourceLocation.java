// Stand-in for Minecraft 1.20.1's net.minecraft.resources.ResourceLocation: a namespace:path id with value equality.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Stand-in plumbing: parses "namespace:path" ("minecraft" when there is no colon). */
    public ResourceLocation(String id) {
        int colon = id.indexOf(':');
        // Unlike Minecraft, this stub checks no characters, and a leading colon gives an empty
        // namespace here where Minecraft uses minecraft.
        this.namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        this.path = colon < 0 ? id : id.substring(colon + 1);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation other && this.namespace.equals(other.namespace) && this.path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int c = this.path.compareTo(other.path);
        return c != 0 ? c : this.namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
