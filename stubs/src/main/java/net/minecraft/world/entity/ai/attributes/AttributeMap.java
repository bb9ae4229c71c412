// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeMap: an entity's attribute values.
// No modifiers exist in the stand-in, so a value is its base value.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, Double> values;

    public AttributeMap(AttributeSupplier supplier) {
        this.values = new HashMap<>(supplier.baseValues());
    }

    /** The value, or the attribute default when the entity does not have it. */
    public double getValue(Attribute attribute) {
        Double value = values.get(attribute);
        // Minecraft throws for a missing attribute.
        return value != null ? value : attribute.getDefaultValue();
    }

}
