// Stand-in for Minecraft 1.20.1's client entry point (net.minecraft.client.main.Main): the integrated server of the
// dedicated stand-in, with the mod loaded on the CLIENT side, and a client level that mirrors the server's blocks and
// entities the way the network would (each entity created through its type; position, rotation and changed synced
// data copied every tick). Client entities tick on the client side, ClientTickEvent START and END are posted, and each
// mirrored entity with a renderer is rendered every tick (vertices counted, nothing drawn).
package net.minecraft.client.main;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public final class Main {
    private static final int FULL_BRIGHT = 0xF000F0;

    public final Minecraft minecraft;
    private final MinecraftServer server;
    private final Map<Entity, Entity> mirrors = new HashMap<>();
    /** Vertices emitted by the last tick's rendering. */
    public int lastRenderedVertices;

    public static void main(String[] args) throws Exception {
        MinecraftServer server = net.minecraft.server.Main.start(Dist.CLIENT);
        Main client = new Main(server);
        net.minecraft.server.Main.runConsole(server, server.m_6846_().m_11314_().get(0).createCommandSourceStack(), client::tick);
        net.minecraft.server.Main.stop(server);
    }

    public Main(MinecraftServer server) {
        this.server = server;
        this.minecraft = new Minecraft(FMLPaths.GAMEDIR.get().toFile());
        minecraft.m_91290_().bake();
        ServerLevel level = server.m_129783_();
        ClientLevel clientLevel = new ClientLevel();
        clientLevel.setFlatTerrain(level.getTerrainTopY(), Blocks.f_50069_.m_49966_(),
                Blocks.f_50440_.m_49966_());
        clientLevel.setBiome(level.getBiome(), Set.of());
        minecraft.f_91073_ = clientLevel;
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        minecraft.f_91074_ = new LocalPlayer(clientLevel, player.m_20183_(), player.m_36316_());
        mirrors.put(player, minecraft.f_91074_);
    }

    /** One client tick, after the server's: mirror the world, tick the client entities, render them. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        ClientLevel clientLevel = minecraft.f_91073_;
        ServerLevel level = server.m_129783_();
        level.forEachChangedBlock((pos, state) -> {
            if (!clientLevel.m_8055_(pos).equals(state)) {
                clientLevel.m_7731_(pos, state, 3);
            }
        });
        for (Entity entity : level.getEntities()) {
            Entity mirror = mirrors.get(entity);
            if (mirror == null) {
                mirror = entity.getType().m_20615_(clientLevel);
                if (mirror == null) {
                    continue;
                }
                mirror.setId(entity.m_19879_());
                mirror.setUUID(entity.m_20148_());
                entity.getEntityData().copyAllTo(mirror.getEntityData());
                mirrors.put(entity, mirror);
                copyPlacement(entity, mirror);
                clientLevel.m_7967_(mirror);
            } else {
                entity.getEntityData().copyChangedTo(mirror.getEntityData());
                copyPlacement(entity, mirror);
            }
        }
        for (Iterator<Map.Entry<Entity, Entity>> it = mirrors.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Entity, Entity> entry = it.next();
            if (entry.getKey().m_213877_()) {
                clientLevel.removeEntity(entry.getValue());
                it.remove();
            }
        }
        clientLevel.tickEntities();
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        for (Entity entity : clientLevel.getEntities()) {
            if (entity != minecraft.f_91074_) {
                // Partial tick is always 1 and light always full; Minecraft interpolates between
                // ticks and samples light per entity.
                minecraft.m_91290_().render(entity, entity.m_20185_() - minecraft.f_91074_.m_20185_(),
                        entity.m_20186_() - minecraft.f_91074_.m_20186_(), entity.m_20189_() - minecraft.f_91074_.m_20189_(),
                        1.0F, new PoseStack(), buffers, FULL_BRIGHT);
            }
        }
        lastRenderedVertices = buffers.vertexCount();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private static void copyPlacement(Entity from, Entity to) {
        to.m_7678_(from.m_20185_(), from.m_20186_(), from.m_20189_(), from.m_146908_(), from.getXRot());
        if (from instanceof LivingEntity living && to instanceof LivingEntity mirror) {
            mirror.m_5618_(living.getYBodyRot());
        }
    }
}
