/*
 * Takes periodic screenshots on the client while the debug marker file exists and a stalker is
 * near the player. It counts ticks only while no screen is open, checks every INTERVAL counted
 * ticks, and stops for the rest of the session after MAX captures.
 */
package net.dorvavan.cavestalker.client;

import java.nio.file.Files;

import net.dorvavan.cavestalker.common.CaveStalkerEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public final class DebugAutoCapture {
    private int tick;
    /**
     * Never reset, so once it reaches MAX no further captures happen until the handler is
     * recreated.
     */
    private int captures;
    private static final int INTERVAL = 25;
    private static final int MAX = 120;
    private static final double RANGE = 26.0D;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || captures >= MAX) {
            return;
        }
        // Same marker file that DebugScene checks on the server, so one file switches both halves
        // of the debug scene on.
        if (!Files.exists(FMLPaths.GAMEDIR.get().resolve("config").resolve("cavestalker_debug_scene.txt"))) {
            return;
        }
        mc.m_91290_().m_114473_(true);
        if (mc.f_91080_ != null) {
            return;
        }
        // The counter advances only past the screen check, so time spent in menus does not count;
        // for example, captures fall on the 25th, 50th and 75th counted tick.
        tick++;
        if (tick % INTERVAL != 0) {
            return;
        }
        // Any CaveStalkerEntity in the player's bounding box grown by 26 blocks on every side
        // counts as near.
        boolean stalkerNear = !mc.f_91073_.m_45976_(CaveStalkerEntity.class, mc.f_91074_.m_20191_().m_82400_(RANGE)).isEmpty();
        if (!stalkerNear) {
            return;
        }
        // The message callback is empty, so the result of the capture is never shown in chat.
        Screenshot.m_92289_(mc.f_91069_, mc.m_91385_(), component -> {
        });
        captures++;
    }
}
