/*
 * Spawns server-side particles marking each active leg's foot and hip, plus the balance support
 * centre and centre of mass. The debug mode chooses which of these groups appear. Client-side
 * levels are skipped.
 */
package net.dorvavan.cavestalker.common;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class SpiderDebugRenderer {
    private SpiderDebugRenderer() {
    }

    public static void emitParticles(CaveStalkerEntity spider) {
        if (!(spider.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        SpiderDebugMode mode = spider.debugMode();
        if (mode == SpiderDebugMode.OFF) {
            // OFF is drawn here the same as ALL.
            mode = SpiderDebugMode.ALL;
        }

        LegPose[] poses = spider.legController().poses();
        // Limited to both the pose array and the active leg count, so no pose index runs past
        // either.
        int limit = Math.min(poses.length, spider.legController().activeLegCount());
        for (int i = 0; i < limit; i++) {
            LegPose pose = poses[i];
            Vec3 foot = spider.legController().localToWorld(spider, pose.foot);
            Vec3 hip = spider.legController().localToWorld(spider, pose.hip);
            boolean planted = pose.planted;
            boolean moving = !pose.planted;
            // In non-procedural mode the leg's anchor and moving state replace the pose flags.
            if (!spider.legController().proceduralMode()) {
                // The legs list must hold at least as many entries as the limit.
                SpiderLeg leg = spider.legController().legs().get(i);
                planted = leg.hasValidAnchor();
                moving = leg.isMoving();
            }

            if (mode == SpiderDebugMode.ANCHORS || mode == SpiderDebugMode.ALL) {
                // Foot particles sit 0.035 above the foot; their kind shows whether the foot is
                // planted.
                level.m_8767_(planted ? ParticleTypes.f_123748_ : ParticleTypes.f_123762_, foot.f_82479_, foot.f_82480_ + 0.035, foot.f_82481_, 1, 0.015, 0.01, 0.015, 0.0);
            }
            if (mode == SpiderDebugMode.GAIT || mode == SpiderDebugMode.ALL) {
                // Hip particles mark whether each leg is moving.
                level.m_8767_(moving ? ParticleTypes.f_123797_ : ParticleTypes.f_123783_, hip.f_82479_, hip.f_82480_, hip.f_82481_, 1, 0.01, 0.01, 0.01, 0.0);
            }
        }

        if (mode == SpiderDebugMode.SUPPORT || mode == SpiderDebugMode.ALL) {
            SpiderBalanceController balance = spider.locomotionController().balance();
            Vec3 support = balance.supportCenter();
            Vec3 center = balance.centerOfMass();
            // The support centre is raised 0.05 and drawn with a different particle kind from the
            // centre of mass, two particles each.
            level.m_8767_(ParticleTypes.f_123745_, support.f_82479_, support.f_82480_ + 0.05, support.f_82481_, 2, 0.025, 0.025, 0.025, 0.0);
            level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_, 2, 0.025, 0.025, 0.025, 0.0);
        }
    }
}
