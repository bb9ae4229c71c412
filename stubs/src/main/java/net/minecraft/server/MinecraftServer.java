// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer: one overworld, the player list, the commands,
// the console source, and a halt flag the start's loop reads.
package net.minecraft.server;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource {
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

    /** Stand-in plumbing: the console's command source (op level 4, at the world spawn, no entity). */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.atBottomCenterOf(overworld.m_220360_()), overworld, 4, null);
    }

    /** The console prints feedback to standard output. */
    @Override
    public void m_213846_(Component message) {
        System.out.println(message.getString());
    }
}
