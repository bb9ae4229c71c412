package net.dorvavan.cavestalker;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Boots the host stand-in as its start does: the mod loaded on the client side (once per test run), a
 * server with a new flat world in its own game directory and one operator player, commands typed by
 * that player and ticks run by the start's loop.
 */
public final class StandIn implements AutoCloseable {
    public final Path gameDir;
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    private Main client;

    public StandIn() {
        this(newGameDir());
    }

    public StandIn(Path gameDir) {
        this.gameDir = gameDir;
        // Set before start, because the server reads its config markers and writes its save here.
        // A second StandIn on the same directory reloads that save.
        FMLPaths.setGameDir(gameDir);
        try {
            this.server = net.minecraft.server.Main.start(Dist.CLIENT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.level = server.m_129783_();
        // Assumes the start joined at least one player; with none, get(0) throws.
        this.player = server.m_6846_().m_11314_().get(0);
    }

    public static Path newGameDir() {
        try {
            // A new directory on every call keeps tests from sharing saves or marker files.
            // Nothing here deletes it.
            return Files.createTempDirectory("cavestalker");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The client of this server: its level mirrors the server's from the next tick on. */
    public Main client() {
        // Built at most once per StandIn. Until then, tick runs only the server.
        if (client == null) {
            client = new Main(server);
        }
        return client;
    }

    /** Types a command as the player; answers the text of every message the player received for it. */
    public List<String> run(String command) {
        // Cleared first so the answer holds only this command's messages. Messages from later
        // ticks pile up until the next run.
        player.receivedMessages.clear();
        server.m_129892_().performCommand(player.createCommandSourceStack(), command);
        return player.receivedMessages.stream().map(message -> message.getString()).toList();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Server first, then client, so the client mirrors what the server did in the same
            // tick.
            net.minecraft.server.Main.tick(server);
            if (client != null) {
                client.tick();
            }
        }
    }

    public <T extends net.minecraft.world.entity.Entity> List<T> entities(Class<T> type) {
        // A fixed box; entities outside ±1000 horizontally or y -100..400 are not found.
        return level.m_45976_(type, new AABB(-1000, -100, -1000, 1000, 400, 1000));
    }

    @Override
    public void close() {
        try {
            net.minecraft.server.Main.stop(server);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
