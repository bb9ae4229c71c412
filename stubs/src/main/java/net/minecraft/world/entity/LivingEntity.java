// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity: attributes, health, hurt with invulnerability ticks
// and armor, effects, death, line of sight, and the tick order tick -> aiStep -> serverAiStep (server) -> travel.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private float health;
    /** Stand-in plumbing: ticks left of hurt invulnerability (20 after a hit; hits above 10 only count beyond lastHurt). */
    public int invulnerableTime;
    private float lastHurt;
    public int hurtTime;
    public int deathTime;
    private float yBodyRot;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.get(type);
        if (supplier == null) {
            throw new IllegalStateException("No attribute set registered for " + type
                    + ": the attribute set must exist before the entity type can spawn");
        }
        this.attributes = new AttributeMap(supplier);
        this.health = getMaxHealth();
        this.m_274367_(0.6F);
        this.m_6034_(m_20185_(), m_20186_(), m_20189_());
    }

    /** Stand-in plumbing: MAX_HEALTH, KNOCKBACK_RESISTANCE, MOVEMENT_SPEED, ARMOR, ARMOR_TOUGHNESS at their defaults. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.f_22276_)
                .add(Attributes.f_22278_)
                .add(Attributes.f_22279_)
                .add(Attributes.f_22284_)
                .add(Attributes.ARMOR_TOUGHNESS);
    }

    public double getAttributeValue(Attribute attribute) {
        return attributes.getValue(attribute);
    }

    public float getYBodyRot() {
        return yBodyRot;
    }

    /** setYBodyRot (degrees). */
    public void m_5618_(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.f_22276_);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    /** hurt: invulnerability ticks, armor, health, attacker, hurt/death sounds. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Unlike Minecraft's hurt, this stub applies no knockback, shield blocking or die
        // callback, and a death only plays the death sound.
        if (isInvulnerable() || m_9236_().f_46443_ || isDeadOrDying()) {
            return false;
        }
        boolean fresh = true;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            actuallyHurt(source, amount - lastHurt);
            this.lastHurt = amount;
            fresh = false;
        } else {
            this.lastHurt = amount;
            this.invulnerableTime = 20;
            actuallyHurt(source, amount);
            this.hurtTime = 10;
        }
        if (isDeadOrDying()) {
            m_5496_(m_5592_(), 1.0F, 1.0F);
        } else if (fresh) {
            m_5496_(m_7975_(source), 1.0F, 1.0F);
        }
        return true;
    }

    /** Armor reduces attack damage (not fall or suffocation): min(20, max(armor/5, armor - dmg/(2 + toughness/4)))/25. */
    protected void actuallyHurt(DamageSource source, float amount) {
        // Only the two damage types checked here skip armor, whereas Minecraft checks its
        // bypasses-armor tag and also applies Resistance, protection enchantments and absorption,
        // none of which this stub does.
        if (!source.m_276093_(DamageTypes.f_268671_) && !source.m_276093_(DamageTypes.f_268612_)) {
            float armor = (float) getAttributeValue(Attributes.f_22284_);
            float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float effective = Math.min(20.0F, Math.max(armor / 5.0F, armor - amount / (2.0F + toughness / 4.0F)));
            amount = amount * (1.0F - effective / 25.0F);
        }
        if (amount > 0.0F) {
            setHealth(getHealth() - amount);
        }
    }

    /** causeFallDamage: ceil((fallDistance - 3) * multiplier) hearts of fall damage. */
    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // Minecraft also subtracts the Jump Boost level (amplifier + 1) from the fall distance
        // before this, and this stub does not.
        int damage = (int) Math.ceil((fallDistance - 3.0F) * multiplier);
        if (damage <= 0) {
            return false;
        }
        m_6469_(source, damage);
        return true;
    }

    /** getHurtSound (nullable). */
    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    /** getDeathSound (nullable). */
    protected SoundEvent m_5592_() {
        return null;
    }

    // ---- effects ----

    /** addEffect: replaces a weaker or shorter effect of the same kind. */
    public boolean m_7292_(MobEffectInstance effect) {
        // Unlike Minecraft's addEffect, there is no check that the entity can take the effect and
        // no callback when an effect is added or updated.
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current == null || effect.getAmplifier() > current.getAmplifier()
                || (effect.getAmplifier() == current.getAmplifier() && effect.getDuration() > current.getDuration())) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return false;
    }

    public boolean hasEffect(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    // ---- sight ----

    /** hasLineOfSight: no block collision shape between the two eye positions (at most 128 apart). */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) {
            return false;
        }
        Vec3 from = m_146892_();
        Vec3 to = other.m_146892_();
        if (to.m_82554_(from) > 128.0D) {
            return false;
        }
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    // ---- ticking ----

    @Override
    public void m_8119_() {
        super.m_8119_();
        aiStep();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (m_6084_() && m_5830_()) {
            m_6469_(m_269291_().inWall(), 1.0F);
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (isDeadOrDying() && !m_213877_()) {
            tickDeath();
        }
        activeEffects.values().removeIf(effect -> !effect.tick());
    }

    /** Stand-in plumbing: the body is removed 20 ticks after death. */
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20) {
            remove(RemovalReason.KILLED);
        }
    }

    /** Stand-in plumbing: AI on the server, then movement. */
    public void aiStep() {
        if (!m_9236_().f_46443_ && !isDeadOrDying()) {
            serverAiStep();
        }
        travel();
    }

    /** Stand-in plumbing: server-side AI (Mob runs its selectors and m_8024_ here). */
    protected void serverAiStep() {
    }

    /** Stand-in plumbing: move by the delta movement, then gravity (0.08 unless no gravity) and drag. */
    protected void travel() {
        // Unlike Minecraft's travel, this takes no movement input and does no fluid handling, and
        // ground friction is fixed at 0.6 instead of the friction of the block below.
        m_6478_(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        double gravity = isNoGravity() ? 0.0D : 0.08D;
        double friction = onGround() ? 0.6D * 0.91D : 0.91D;
        m_20256_(new Vec3(motion.f_82479_ * friction, (motion.f_82480_ - gravity) * 0.98D, motion.f_82481_ * friction));
    }

    // ---- save data ----

    @Override
    public void m_7380_(CompoundTag tag) {
        // Active effects and attributes are not saved here as they are in Minecraft, so they are
        // lost when the entity is reloaded.
        tag.m_128350_("Health", health);
        tag.m_128405_("HurtTime", hurtTime);
        tag.m_128405_("DeathTime", deathTime);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) {
            setHealth(tag.m_128457_("Health"));
        }
        this.hurtTime = tag.m_128451_("HurtTime");
        this.deathTime = tag.m_128451_("DeathTime");
    }
}
