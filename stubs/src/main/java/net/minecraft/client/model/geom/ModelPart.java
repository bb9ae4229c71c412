// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelPart: a baked part tree; render walks it and emits cube vertices.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPart {
    /** Offset of the part's pivot from its parent, in pixels (1/16 block). */
    public float x;
    public float y;
    public float z;
    /** xRot */
    public float f_104203_;
    /** yRot */
    public float f_104204_;
    /** zRot */
    public float f_104205_;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /** Stand-in plumbing: sets the part's offset and rotation from a pose (done when baking). */
    public void setPose(PartPose pose) {
        this.x = pose.x;
        this.y = pose.y;
        this.z = pose.z;
        this.f_104203_ = pose.xRot;
        this.f_104204_ = pose.yRot;
        this.f_104205_ = pose.zRot;
    }

    /** getChild */
    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** render with a colour tint: moves to the pivot, rotates Z, Y, X, draws the cubes, then the children. */
    public void m_104306_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85837_(x / 16.0F, y / 16.0F, z / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        for (Cube cube : cubes) {
            cube.compile(poseStack.last(), buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        for (ModelPart child : children.values()) {
            child.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    /** An axis-aligned box in pixels: 6 quads with a texture rectangle each. */
    public static final class Cube {
        private static final int[][] FACES = {
                {0, 1, 5, 4}, {3, 2, 6, 7}, // y min (top: model y grows downward), y max
                {0, 4, 7, 3}, {1, 5, 6, 2}, // x min, x max
                {0, 1, 2, 3}, {4, 5, 6, 7}  // z min, z max
        };
        private static final float[][] NORMALS = {
                {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {1, 0, 0}, {0, 0, -1}, {0, 0, 1}
        };
        private final float[][] corners = new float[8][];
        private final float u0;
        private final float v0;
        private final float u1;
        private final float v1;

        public Cube(int texU, int texV, float minX, float minY, float minZ, float width, float height, float depth,
                float growX, float growY, float growZ, float texWidth, float texHeight) {
            float x0 = minX - growX;
            float y0 = minY - growY;
            float z0 = minZ - growZ;
            float x1 = minX + width + growX;
            float y1 = minY + height + growY;
            float z1 = minZ + depth + growZ;
            corners[0] = new float[] {x0, y0, z0};
            corners[1] = new float[] {x1, y0, z0};
            corners[2] = new float[] {x1, y1, z0};
            corners[3] = new float[] {x0, y1, z0};
            corners[4] = new float[] {x0, y0, z1};
            corners[5] = new float[] {x1, y0, z1};
            corners[6] = new float[] {x1, y1, z1};
            corners[7] = new float[] {x0, y1, z1};
            // Plain texture mapping: every face uses the cube's width x height rectangle at its offset.
            this.u0 = texU / texWidth;
            this.v0 = texV / texHeight;
            this.u1 = (texU + width) / texWidth;
            this.v1 = (texV + height) / texHeight;
        }

        void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha) {
            Matrix4f matrix = pose.pose();
            Matrix3f normalMatrix = pose.normal();
            float[] us = {u0, u1, u1, u0};
            float[] vs = {v0, v0, v1, v1};
            for (int f = 0; f < FACES.length; f++) {
                Vector3f normal = normalMatrix.transform(new Vector3f(NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]));
                if (normal.lengthSquared() > 0.0F) {
                    normal.normalize();
                }
                for (int i = 0; i < 4; i++) {
                    float[] c = corners[FACES[f][i]];
                    Vector4f p = matrix.transform(new Vector4f(c[0] / 16.0F, c[1] / 16.0F, c[2] / 16.0F, 1.0F));
                    buffer.vertex(p.x, p.y, p.z, red, green, blue, alpha, us[i], vs[i], overlay, light, normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
