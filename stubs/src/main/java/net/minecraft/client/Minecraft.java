// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft: the client singleton with level, player, screen and game directory.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

public class Minecraft {
    private static Minecraft instance;

    /** level (null until the start joins a level) */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** screen (non-null while a menu is open) */
    public Screen f_91080_;
    /** gameDirectory */
    public final File f_91069_;
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    /**
     * Fixed at 854 by 480 here, while the real client sizes its main target from the window.
     */
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);

    /** Stand-in plumbing: the client start creates the one instance. */
    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }
}
