// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvents: only the sounds cavestalker uses (plain).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_12433_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "entity.spider.death"));
    public static final SoundEvent f_12434_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "entity.spider.hurt"));
}
