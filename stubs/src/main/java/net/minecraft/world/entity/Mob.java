// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob: goals (stored), look control, navigation, target,
// persistence, aggression, finalizeSpawn; serverAiStep runs selectors -> navigation -> m_8024_.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    /** goalSelector. */
    protected final GoalSelector f_21345_;
    /** Stand-in plumbing: targetSelector. */
    protected final GoalSelector targetSelector;
    /** xpReward. */
    protected int f_21364_;
    private final LookControl lookControl;
    private final PathNavigation navigation;
    private LivingEntity target;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21345_ = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.navigation = new PathNavigation(this);
        if (level != null && !level.f_46443_) {
            this.m_8099_();
        }
    }

    /** Stand-in plumbing: living attributes plus FOLLOW_RANGE 16. */
    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().m_22268_(Attributes.f_22277_, 16.0D);
    }

    /** registerGoals: called from the constructor on the server. */
    protected void m_8099_() {
    }

    /** getLookControl. */
    public LookControl m_21563_() {
        return lookControl;
    }

    /** getNavigation. */
    public PathNavigation m_21573_() {
        return navigation;
    }

    /** getTarget (nullable). */
    public LivingEntity m_5448_() {
        return target;
    }

    /** setTarget (null clears). */
    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    /** setPersistenceRequired. */
    public void m_21530_() {
        this.persistenceRequired = true;
    }

    /** setAggressive. */
    public void m_21561_(boolean aggressive) {
    }

    /** getAmbientSound (nullable; sounds are plain, so the stand-in never asks). */
    protected SoundEvent m_7515_() {
        return null;
    }

    /** finalizeSpawn: the host's per-spawn setup; returns the group data. */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType type,
                                  SpawnGroupData group, CompoundTag tag) {
        // Returns group untouched; Minecraft also rolls a follow-range bonus and left-handedness
        // here.
        return group;
    }

    @Override
    protected void serverAiStep() {
        targetSelector.tick();
        f_21345_.tick();
        navigation.tick();
        // The look control is never ticked here, unlike Minecraft.
        m_8024_();
    }

    /** customServerAiStep: the subclass's own server brain, after goals and navigation. */
    protected void m_8024_() {
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.persistenceRequired = tag.m_128471_("PersistenceRequired");
    }
}
