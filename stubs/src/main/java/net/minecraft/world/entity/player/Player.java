// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player: profile, game mode (creative/spectator), eye height 1.62.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private GameType gameMode = GameType.SURVIVAL;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        // Without an id the UUID stays random; the game derives one from the name.
        if (profile.getId() != null) {
            this.setUUID(profile.getId());
        }
        this.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    /** Stand-in plumbing: living attributes plus ATTACK_DAMAGE 1 and MOVEMENT_SPEED 0.1. */
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22279_, 0.1D);
    }

    @Override
    protected float standingEyeHeight() {
        return 1.62F;
    }

    /** getGameProfile. */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    /** Stand-in plumbing: sets the game mode; false when unchanged. */
    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) {
            return false;
        }
        this.gameMode = mode;
        return true;
    }

    /** isCreative. */
    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    /** Creative and spectator players are not hurt. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Refuses even damage that bypasses invulnerability, which the game lets through.
        if (m_7500_() || m_5833_()) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    /** Dead players stay until they respawn (the stand-in has no respawn). */
    @Override
    protected void tickDeath() {
        deathTime++;
    }
}
