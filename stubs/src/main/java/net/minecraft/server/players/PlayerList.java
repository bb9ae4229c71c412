// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList: the players logged in to the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** getPlayer(uuid) (nullable). */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** getPlayers. */
    public List<ServerPlayer> m_11314_() {
        // Read-only view; Minecraft's getPlayers returns its own list.
        return Collections.unmodifiableList(players);
    }

    /** Stand-in plumbing: logs the player in: listed here and added to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.m_9236_().m_7967_(player);
    }
}
