// Stand-in for Forge 47's net.minecraftforge.event.server.ServerStoppedEvent: posted by the start after the server loop ends.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class ServerStoppedEvent extends Event {
    /**
     * Unlike Forge, no getter.
     */
    private final MinecraftServer server;

    public ServerStoppedEvent(MinecraftServer server) {
        this.server = server;
    }
}
