// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel: the server's level with its tick, day time,
// shared spawn, forced chunks (recorded) and particles (plain).
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final Set<Long> forcedChunks = new HashSet<>();
    private BlockPos sharedSpawn = BlockPos.f_121853_;
    private long dayTime;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    /** Stand-in plumbing (contract 8): one level tick: day time advances, then every entity ticks once in host order. */
    public void tick() {
        if (m_46469_().m_46170_(GameRules.f_46140_).get()) {
            dayTime++;
        }
        tickEntities();
    }

    public long getDayTime() {
        return dayTime;
    }

    /** setDayTime. */
    public void m_8615_(long time) {
        this.dayTime = time;
    }

    /** getSharedSpawnPos. */
    public BlockPos m_220360_() {
        return sharedSpawn;
    }

    public void setSharedSpawnPos(BlockPos pos) {
        this.sharedSpawn = pos.m_7949_();
    }

    /** setChunkForced: recorded only; true when the forced state changed. */
    public boolean m_8602_(int chunkX, int chunkZ, boolean forced) {
        long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /** sendParticles (plain: nothing is sent); answers the number of players that would receive them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        // Counts every player in the level at any distance; Minecraft counts only players near
        // enough to be sent the packet.
        return m_6907_().size();
    }
}
