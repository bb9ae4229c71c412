// Stand-in for Forge 47's net.minecraftforge.common.util.FakePlayerFactory: one FakePlayer per (level, profile), cached.
package net.minecraftforge.common.util;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    /**
     * Never cleared here; Forge drops a level's players when it unloads.
     */
    private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> PLAYERS = new IdentityHashMap<>();

    private FakePlayerFactory() {
    }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(profile, p -> new FakePlayer(level, p));
    }

}
