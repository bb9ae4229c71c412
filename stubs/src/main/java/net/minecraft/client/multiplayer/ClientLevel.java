// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel: a Level with isClientSide = true.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }
}
