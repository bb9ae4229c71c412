// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks: the blocks cavestalker and the stand-in start use.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Blocks {
    private static final Map<String, Block> BY_NAME = new LinkedHashMap<>();

    public static final Block f_50016_ = register(new Block("air", true, 0));                          // AIR
    public static final Block f_50069_ = register(new Block("stone", false, 0));                       // STONE
    public static final Block f_49999_ = register(new Block("oak_log", false, 0));                     // OAK_LOG
    public static final Block f_50050_ = register(new LeavesBlock("oak_leaves"));                      // OAK_LEAVES
    public static final Block f_50079_ = register(new Block("mossy_cobblestone", false, 0));           // MOSSY_COBBLESTONE
    public static final Block f_50211_ = register(new Block("blue_stained_glass", false, 0));          // BLUE_STAINED_GLASS
    public static final Block f_50222_ = register(new Block("stone_bricks", false, 0));                // STONE_BRICKS
    public static final Block f_50223_ = register(new Block("mossy_stone_bricks", false, 0));          // MOSSY_STONE_BRICKS
    public static final Block f_50386_ = register(new Block("sea_lantern", false, 15));                // SEA_LANTERN
    public static final Block f_50440_ = register(new Block("grass_block", false, 0));                 // GRASS_BLOCK
    public static final Block f_50470_ = register(new Block("smooth_stone", false, 0));                // SMOOTH_STONE
    public static final Block f_50494_ = register(new Block("yellow_concrete", false, 0));             // YELLOW_CONCRETE
    public static final Block f_50495_ = register(new Block("lime_concrete", false, 0));               // LIME_CONCRETE
    public static final Block f_50497_ = register(new Block("gray_concrete", false, 0));               // GRAY_CONCRETE
    public static final Block f_50652_ = register(new Block("cobblestone", false, 0));                 // COBBLESTONE
    public static final Block f_50735_ = register(new Block("polished_blackstone_bricks", false, 0));  // POLISHED_BLACKSTONE_BRICKS
    public static final Block f_152550_ = register(new Block("deepslate", false, 0));                  // DEEPSLATE
    public static final Block f_152551_ = register(new Block("cobbled_deepslate", false, 0));          // COBBLED_DEEPSLATE
    public static final Block f_152559_ = register(new Block("deepslate_tiles", false, 0));            // DEEPSLATE_TILES
    public static final Block f_152589_ = register(new Block("deepslate_bricks", false, 0));           // DEEPSLATE_BRICKS
    /** Stand-in plumbing: extra blocks for the stand-in start's worlds. */
    public static final Block DIRT = register(new Block("dirt", false, 0));
    public static final Block BEDROCK = register(new Block("bedrock", false, 0));

    /**
     * Minecraft's Blocks.register adds each block to the game's built-in block registry, but this
     * stub only fills the local name map, where a repeated name silently replaces the earlier
     * block.
     */
    private static Block register(Block block) {
        BY_NAME.put(block.getName(), block);
        return block;
    }

    /** Stand-in plumbing: block by "stone" or "minecraft:stone"; null if unknown. */
    public static Block byName(String name) {
        // The input is lowercased before the prefix check, so "MINECRAFT:Stone" still finds stone,
        // unlike a game ResourceLocation, which rejects uppercase characters.
        String key = name.toLowerCase(Locale.ROOT);
        if (key.startsWith("minecraft:")) {
            key = key.substring("minecraft:".length());
        }
        return BY_NAME.get(key);
    }
}
