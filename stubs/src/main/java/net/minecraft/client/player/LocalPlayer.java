// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer: the client's own player in a client level.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, BlockPos pos, GameProfile profile) {
        super(level, pos, 0.0F, profile);
    }
}
