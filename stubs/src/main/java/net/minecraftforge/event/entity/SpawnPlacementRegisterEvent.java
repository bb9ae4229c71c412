// Stand-in for Forge 47's net.minecraftforge.event.entity.SpawnPlacementRegisterEvent: natural-spawn rules, written to SpawnPlacements.
package net.minecraftforge.event.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class SpawnPlacementRegisterEvent extends Event implements IModBusEvent {
    public enum Operation {
        REPLACE,
        OR,
        AND
    }

    /** Rules registered through this event so far, so a later AND/OR combines with an earlier one. */
    private final Map<EntityType<?>, Rule<?>> rules = new HashMap<>();

    public SpawnPlacementRegisterEvent() {
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacements.Type placementType, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        Rule<T> existing = (Rule<T>) rules.get(entityType);
        Rule<T> rule;
        if (existing == null || operation == Operation.REPLACE) {
            rule = new Rule<>(placementType, heightmap, predicate);
        } else if (operation == Operation.AND) {
            SpawnPlacements.SpawnPredicate<T> first = existing.predicate;
            rule = new Rule<>(existing.placementType, existing.heightmap, (type, level, reason, pos, random) ->
                    first.test(type, level, reason, pos, random) && predicate.test(type, level, reason, pos, random));
        } else {
            SpawnPlacements.SpawnPredicate<T> first = existing.predicate;
            rule = new Rule<>(existing.placementType, existing.heightmap, (type, level, reason, pos, random) ->
                    first.test(type, level, reason, pos, random) || predicate.test(type, level, reason, pos, random));
        }
        rules.put(entityType, rule);
        // Each call writes the merged rule straight into SpawnPlacements; Forge instead collects
        // the rules and applies them once, after the event has been posted.
        SpawnPlacements.register(entityType, rule.placementType, rule.heightmap, rule.predicate);
    }

    private record Rule<T extends Entity>(SpawnPlacements.Type placementType, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate) {
    }
}
