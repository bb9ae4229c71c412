// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer: a player on the server with an op level,
// game mode, teleport, and chat messages printed to standard output and kept in receivedMessages.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    /** Stand-in plumbing: every system message this player received, in order (for tests). */
    public final List<Component> receivedMessages = new ArrayList<>();
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.server = server;
    }

    /** serverLevel(). */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** Stand-in plumbing: the op level (0 = not op, 2 = commands, 4 = owner). */
    @Override
    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** setGameMode: false when unchanged. */
    public boolean m_143403_(GameType mode) {
        return setGameMode(mode);
    }

    /** teleportTo(level, x, y, z, yRot, xRot): moves to another level if needed. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != m_9236_()) {
            boolean present = m_9236_().getEntities().contains(this);
            m_9236_().removeEntity(this);
            setLevel(level);
            if (present) {
                level.m_7967_(this);
            }
        }
        m_7678_(x, y, z, yRot, xRot);
    }

    /** sendSystemMessage: printed to standard output and recorded. */
    @Override
    public void m_213846_(Component message) {
        receivedMessages.add(message);
        System.out.println(message.getString());
    }

    /** A server player's movement comes from its client (here: teleports), not from server physics. */
    @Override
    protected void travel() {
    }
}
