// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer: one overworld, the player list, the commands,
// and a halt flag the start's loop reads.
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private volatile boolean halted;

    /** Stand-in plumbing: a server with an empty overworld (the start builds or loads its blocks and entities). */
    public MinecraftServer() {
        this.overworld = new ServerLevel(this);
    }

    /** getPlayerList. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** overworld(). */
    public ServerLevel m_129783_() {
        return overworld;
    }

    /** getCommands. */
    public Commands m_129892_() {
        return commands;
    }

    /** halt: asks the start's loop to stop (it saves and shuts down). */
    public void m_7570_(boolean waitForServer) {
        // waitForServer is ignored here; Minecraft's halt(true) also joins the server thread.
        this.halted = true;
    }

    /** Stand-in plumbing: true once halt was called. */
    public boolean isHalted() {
        return halted;
    }

    /** Stand-in plumbing (contract 8): one server tick: every level ticks once. */
    public void tickServer() {
        overworld.tick();
    }
}
