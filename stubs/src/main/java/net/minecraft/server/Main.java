// Stand-in for Minecraft 1.20.1's dedicated server entry point (net.minecraft.server.Main) with Forge 47's mod loading:
// it does the host's part and no more. It constructs the @Mod class, runs registration and the mod-bus events, makes a
// flat overworld (or loads run/world), registers the commands, logs in one operator player at the spawn, runs 20 ticks a
// second with ServerTickEvent START/END around the world's tick, spawns monsters naturally from the loaded
// forge:add_spawns biome modifiers, and runs each console line as a command typed by that player.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.LiteralMessage;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Main {
    /** The flat world: stone from the bottom of the world up to y = -1, grass at y = 0, air above. */
    public static final int SURFACE_Y = 0;
    /**
     * This fixed cap of 20 live monsters per level stands in for vanilla's cap of 70, which
     * vanilla scales by the number of chunks around players.
     */
    private static final int MONSTER_CAP = 20;
    private static final int SPAWN_CHUNK_RADIUS = 4;
    private static final GameProfile PLAYER_PROFILE = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");

    private static final RandomSource RANDOM = RandomSource.create();
    private static final Map<EntityType<?>, Set<ResourceLocation>> spawnBiomes = new HashMap<>();
    private static final Map<ResourceLocation, Set<ResourceLocation>> biomeTags = new HashMap<>();

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(Dist.DEDICATED_SERVER);
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        // Console lines run as the logged-in player, not as the server console source that a
        // vanilla dedicated server uses.
        runConsole(server, player.createCommandSourceStack(), null);
        stop(server);
    }

    /**
     * Loads the mod on the given physical side (once per process), then starts a server on the game directory
     * (FMLPaths.GAMEDIR, default run/): the saved world in run/world or a new flat one, the commands, one operator.
     */
    public static MinecraftServer start(Dist dist) throws IOException {
        FMLEnvironment.dist = dist;
        ModLoader.loadMod(findModClass());
        loadResources();

        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.m_129783_();
        // The terrain is always this flat stone and grass world, and the biome comes from the
        // level.biome system property; server.properties and world generation settings are not
        // read, unlike vanilla.
        level.setFlatTerrain(SURFACE_Y, Blocks.f_50069_.m_49966_(), Blocks.f_50440_.m_49966_());
        ResourceLocation biome = new ResourceLocation(System.getProperty("level.biome", "minecraft:plains"));
        Set<ResourceLocation> tags = new HashSet<>();
        biomeTags.forEach((tag, biomes) -> {
            if (biomes.contains(biome)) {
                tags.add(tag);
            }
        });
        level.setBiome(new Biome(biome), tags);
        level.setSharedSpawnPos(new BlockPos(0, SURFACE_Y + 1, 0));
        // The save is a single NBT file holding only changed blocks, entities, day time and the
        // first player's position, not vanilla's region, player and level data files. Saved blocks
        // are laid over freshly generated flat terrain.
        CompoundTag saved = NbtIo.read(worldFile());
        if (saved != null) {
            loadWorld(level, saved);
        }
        ServerLifecycleHooks.setCurrentServer(server);
        registerHostCommands(server.m_129892_().m_82094_(), server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));

        ServerPlayer player = new ServerPlayer(server, level, PLAYER_PROFILE);
        player.setPermissionLevel(4);
        BlockPos spawn = level.m_220360_();
        CompoundTag savedPlayer = saved == null ? null : saved.getCompound("Player");
        if (savedPlayer != null && !savedPlayer.isEmpty()) {
            player.m_7678_(savedPlayer.m_128459_("X"), savedPlayer.m_128459_("Y"), savedPlayer.m_128459_("Z"),
                    savedPlayer.m_128457_("Yaw"), savedPlayer.m_128457_("Pitch"));
        } else {
            player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
        }
        server.m_6846_().placeNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        System.out.println("Server started on the " + (dist == Dist.CLIENT ? "client" : "dedicated server")
                + "; game directory " + FMLPaths.GAMEDIR.get().toAbsolutePath() + ". Type commands, or stop.");
        return server;
    }

    /** One server tick: ServerTickEvent START, the world's tick and natural spawning, ServerTickEvent END. */
    public static void tick(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        server.tickServer();
        spawnNaturally(server.m_129783_());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /**
     * Reads console lines as commands typed by source, running them on the loop's thread between ticks, 20 ticks a
     * second, until stop or a halt. afterTick, when given, runs after every server tick (the client's part).
     */
    public static void runConsole(MinecraftServer server, CommandSourceStack source, Runnable afterTick) throws InterruptedException {
        ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> readLines(new InputStreamReader(System.in, StandardCharsets.UTF_8), lines), "Console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!server.isHalted()) {
            for (String line; (line = lines.poll()) != null; ) {
                if (!line.isBlank()) {
                    // A line typed by a player runs where the player is now, as the host builds a fresh source per command.
                    CommandSourceStack typed = source.m_81373_() != null ? source.m_81373_().createCommandSourceStack() : source;
                    server.m_129892_().performCommand(typed, line.trim());
                }
            }
            tick(server);
            if (afterTick != null) {
                afterTick.run();
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
    }

    private static void readLines(Reader in, ConcurrentLinkedQueue<String> lines) {
        try (BufferedReader reader = new BufferedReader(in)) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        } catch (IOException e) {
            // The console closed: the server keeps running until stop.
        }
    }

    /** Saves the world with each entity's NBT into run/world, posts ServerStoppedEvent and forgets the server. */
    public static void stop(MinecraftServer server) throws IOException {
        NbtIo.write(saveWorld(server), worldFile());
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        System.out.println("Stopped the server; the world is saved in " + worldFile());
    }

    public static File worldFile() {
        return FMLPaths.GAMEDIR.get().resolve("world").resolve("level.dat").toFile();
    }

    private static CompoundTag saveWorld(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        CompoundTag root = new CompoundTag();
        ListTag blocks = new ListTag();
        level.forEachChangedBlock((pos, state) -> {
            CompoundTag block = new CompoundTag();
            block.m_128405_("X", pos.m_123341_());
            block.m_128405_("Y", pos.m_123342_());
            block.m_128405_("Z", pos.m_123343_());
            block.m_128359_("Block", state.getBlock().getName());
            blocks.add(block);
        });
        root.put("Blocks", blocks);
        ListTag entities = new ListTag();
        for (Entity entity : level.getEntities()) {
            if (!(entity instanceof ServerPlayer) && !entity.m_213877_()) {
                entities.add(entity.saveToTag());
            }
        }
        root.put("Entities", entities);
        root.putLong("DayTime", level.getDayTime());
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        if (!players.isEmpty()) {
            ServerPlayer player = players.get(0);
            CompoundTag saved = new CompoundTag();
            saved.m_128347_("X", player.m_20185_());
            saved.m_128347_("Y", player.m_20186_());
            saved.m_128347_("Z", player.m_20189_());
            saved.m_128350_("Yaw", player.m_146908_());
            saved.m_128350_("Pitch", player.getXRot());
            root.put("Player", saved);
        }
        return root;
    }

    private static void loadWorld(ServerLevel level, CompoundTag root) {
        ListTag blocks = root.getList("Blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            level.m_7731_(new BlockPos(block.m_128451_("X"), block.m_128451_("Y"), block.m_128451_("Z")),
                    Blocks.byName(block.m_128461_("Block")).m_49966_(), 3);
        }
        level.m_8615_(root.getLong("DayTime"));
        ListTag entities = root.getList("Entities");
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = EntityType.loadEntity(entities.getCompound(i), level);
            if (entity != null) {
                level.m_7967_(entity);
            }
        }
    }

    /** The host's own commands a user needs to shape the input: tp, fill and stop. */
    private static void registerHostCommands(CommandDispatcher<CommandSourceStack> dispatcher, MinecraftServer server) {
        SimpleCommandExceptionType unknownBlock = new SimpleCommandExceptionType(new LiteralMessage("Unknown block."));
        SimpleCommandExceptionType tooLarge = new SimpleCommandExceptionType(new LiteralMessage("Too many blocks in the specified area (maximum 32768)."));
        // Only absolute coordinates and an optional yaw and pitch are accepted, and the source's
        // own entity is always moved. Vanilla tp also takes targets, relative ~ and ^ coordinates
        // and entity destinations.
        dispatcher.register(Commands.m_82127_("tp").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg())
                        .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg())
                                .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg())
                                        .executes(context -> teleport(context.getSource(), context.getArgument("x", Double.class),
                                                context.getArgument("y", Double.class), context.getArgument("z", Double.class), null, null))
                                        .then(Commands.m_82129_("yaw", FloatArgumentType.floatArg())
                                                .then(Commands.m_82129_("pitch", FloatArgumentType.floatArg(-90.0F, 90.0F))
                                                        .executes(context -> teleport(context.getSource(), context.getArgument("x", Double.class),
                                                                context.getArgument("y", Double.class), context.getArgument("z", Double.class),
                                                                FloatArgumentType.getFloat(context, "yaw"), FloatArgumentType.getFloat(context, "pitch")))))))));
        // The block is a bare name looked up through Blocks.byName, and every block in the box is
        // replaced. Vanilla fill takes a block state with properties and NBT, plus the modes
        // destroy, hollow, keep, outline and replace.
        dispatcher.register(Commands.m_82127_("fill").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("x1", IntegerArgumentType.integer()).then(Commands.m_82129_("y1", IntegerArgumentType.integer())
                        .then(Commands.m_82129_("z1", IntegerArgumentType.integer()).then(Commands.m_82129_("x2", IntegerArgumentType.integer())
                                .then(Commands.m_82129_("y2", IntegerArgumentType.integer()).then(Commands.m_82129_("z2", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("block", StringArgumentType.word())
                                                .executes(context -> {
                                                    Block block = Blocks.byName(StringArgumentType.getString(context, "block"));
                                                    if (block == null) {
                                                        throw unknownBlock.create();
                                                    }
                                                    BlockPos a = new BlockPos(IntegerArgumentType.getInteger(context, "x1"), IntegerArgumentType.getInteger(context, "y1"), IntegerArgumentType.getInteger(context, "z1"));
                                                    BlockPos b = new BlockPos(IntegerArgumentType.getInteger(context, "x2"), IntegerArgumentType.getInteger(context, "y2"), IntegerArgumentType.getInteger(context, "z2"));
                                                    long volume = (long) (Math.abs(a.m_123341_() - b.m_123341_()) + 1) * (Math.abs(a.m_123342_() - b.m_123342_()) + 1) * (Math.abs(a.m_123343_() - b.m_123343_()) + 1);
                                                    if (volume > 32768) {
                                                        throw tooLarge.create();
                                                    }
                                                    ServerLevel level = context.getSource().m_81372_();
                                                    int count = 0;
                                                    for (BlockPos pos : BlockPos.m_121940_(a, b)) {
                                                        if (level.m_7731_(pos, block.m_49966_(), 3)) {
                                                            count++;
                                                        }
                                                    }
                                                    int filled = count;
                                                    context.getSource().m_288197_(() -> Component.m_237113_("Successfully filled " + filled + " block(s)"), true);
                                                    return filled;
                                                })))))))));
        dispatcher.register(Commands.m_82127_("stop").requires(source -> source.m_6761_(4))
                .executes(context -> {
                    context.getSource().m_288197_(() -> Component.m_237113_("Stopping the server"), true);
                    server.m_7570_(false);
                    return 1;
                }));
    }

    private static int teleport(CommandSourceStack source, double x, double y, double z, Float yaw, Float pitch) throws CommandSyntaxException {
        Entity entity = source.m_81375_();
        float newYaw = yaw != null ? yaw : entity.m_146908_();
        float newPitch = pitch != null ? pitch : entity.getXRot();
        entity.m_7678_(x, y, z, newYaw, newPitch);
        source.m_288197_(() -> Component.m_237113_("Teleported " + entity.m_7755_().getString() + " to " + x + ", " + y + ", " + z), true);
        return 1;
    }

    /**
     * Natural spawning as the host does it, once a tick: for each type a loaded forge:add_spawns modifier adds to the
     * level's biome, one random position per chunk near each player (from the bottom of the world up to the
     * heightmap), the ON_GROUND placement, the registered spawn predicate, MobSpawnEvent.FinalizeSpawn (a cancelled
     * spawn is not added), finalizeSpawn with NATURAL, under a monster cap.
     */
    private static void spawnNaturally(ServerLevel level) {
        if (level.isPeaceful() || spawnBiomes.isEmpty()) {
            return;
        }
        long monsters = level.getEntities().stream().filter(e -> e.getType().getCategory() == MobCategory.MONSTER && !e.m_213877_()).count();
        if (monsters >= MONSTER_CAP) {
            return;
        }
        RandomSource random = RANDOM;
        ResourceLocation biome = level.getBiome().getId();
        for (Map.Entry<EntityType<?>, Set<ResourceLocation>> entry : spawnBiomes.entrySet()) {
            if (!entry.getValue().contains(biome)) {
                continue;
            }
            for (Player player : level.m_6907_()) {
                int chunkX = player.m_20183_().m_123341_() >> 4;
                int chunkZ = player.m_20183_().m_123343_() >> 4;
                for (int cx = chunkX - SPAWN_CHUNK_RADIUS; cx <= chunkX + SPAWN_CHUNK_RADIUS; cx++) {
                    for (int cz = chunkZ - SPAWN_CHUNK_RADIUS; cz <= chunkZ + SPAWN_CHUNK_RADIUS; cz++) {
                        int x = (cx << 4) + random.m_188503_(16);
                        int z = (cz << 4) + random.m_188503_(16);
                        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                        int y = level.getMinBuildHeight() + random.m_188503_(Math.max(1, top + 1 - level.getMinBuildHeight()));
                        // At most one mob spawns per tick, and the first success ends the pass.
                        // The weight, minCount and maxCount of the modifier's spawners are
                        // ignored, whereas vanilla picks types by weight and spawns them in
                        // groups.
                        if (trySpawn(level, entry.getKey(), new BlockPos(x, y, z), player, random)) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private static boolean trySpawn(ServerLevel level, EntityType<?> type, BlockPos pos, Player player, RandomSource random) {
        double x = pos.m_123341_() + 0.5;
        double z = pos.m_123343_() + 0.5;
        if (player.m_20238_(new Vec3(x, pos.m_123342_(), z)) < 24.0 * 24.0) {
            return false;
        }
        // Both spaces must be air, which is stricter than vanilla, where non-colliding blocks such
        // as short grass also qualify. The block below only has to be non-air, whereas vanilla
        // requires a valid spawn block there.
        boolean onGround = !level.m_8055_(pos.m_7495_()).m_60795_()
                && level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_();
        if (SpawnPlacements.getPlacementType(type) != SpawnPlacements.Type.ON_GROUND || !onGround
                || !SpawnPlacements.checkSpawnRules(type, level, MobSpawnType.NATURAL, pos, random)) {
            return false;
        }
        Entity entity = type.m_20615_(level);
        if (!(entity instanceof Mob mob)) {
            return false;
        }
        mob.m_7678_(x, pos.m_123342_(), z, random.m_188501_() * 360.0F, 0.0F);
        // A cancelled spawn is not added.
        MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(mob, level, x, pos.m_123342_(), z, MobSpawnType.NATURAL);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isSpawnCancelled()) {
            return false;
        }
        // The difficulty is fixed here, whereas vanilla derives it from the level's difficulty,
        // the day time and the chunk's inhabited time.
        mob.m_6518_(level, new DifficultyInstance(2.0F), MobSpawnType.NATURAL, null, null);
        level.m_7967_(mob);
        return true;
    }

    /** Reads the biome tags and the forge:add_spawns biome modifiers from the data/ folders of the loaded resources. */
    private static void loadResources() throws IOException {
        spawnBiomes.clear();
        biomeTags.clear();
        List<Path> tagFiles = new ArrayList<>();
        List<Path> modifierFiles = new ArrayList<>();
        // Only data folders on the file system are read; data inside jars is skipped, unlike
        // Forge, which loads resources from mod jars too.
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("data"))) {
            if (!"file".equals(url.getProtocol())) {
                continue;
            }
            Path data;
            try {
                data = Paths.get(url.toURI());
            } catch (URISyntaxException e) {
                continue;
            }
            try (Stream<Path> files = Files.walk(data)) {
                files.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
                    String relative = data.relativize(p).toString().replace(File.separatorChar, '/');
                    if (relative.matches("[^/]+/tags/worldgen/biome/.+")) {
                        tagFiles.add(p);
                    } else if (relative.matches("[^/]+/forge/biome_modifier/.+")) {
                        modifierFiles.add(p);
                    }
                });
                for (Path file : tagFiles) {
                    String relative = data.relativize(file).toString().replace(File.separatorChar, '/');
                    String namespace = relative.substring(0, relative.indexOf('/'));
                    String name = relative.substring(relative.indexOf("biome/") + 6, relative.length() - 5);
                    Set<ResourceLocation> biomes = biomeTags.computeIfAbsent(new ResourceLocation(namespace, name), k -> new HashSet<>());
                    // Each value is read as a plain biome id, so nested #tag references and {id,
                    // required} entries are not expanded, and the tag's replace flag is ignored,
                    // unlike vanilla tag loading.
                    for (JsonElement value : readJson(file).getAsJsonArray("values")) {
                        biomes.add(new ResourceLocation(value.getAsString()));
                    }
                }
                tagFiles.clear();
            }
        }
        for (Path file : modifierFiles) {
            JsonObject modifier = readJson(file);
            if (!"forge:add_spawns".equals(modifier.get("type").getAsString())) {
                continue;
            }
            Set<ResourceLocation> biomes = new HashSet<>();
            // The biomes field is taken only as one id or one #tag string; Forge also accepts a
            // list of biome ids here.
            String target = modifier.get("biomes").getAsString();
            if (target.startsWith("#")) {
                biomes.addAll(biomeTags.getOrDefault(new ResourceLocation(target.substring(1)), Set.of()));
            } else {
                biomes.add(new ResourceLocation(target));
            }
            JsonElement spawners = modifier.get("spawners");
            for (JsonElement spawner : spawners.isJsonArray() ? spawners.getAsJsonArray() : List.of(spawners)) {
                EntityType<?> type = EntityType.byId(new ResourceLocation(spawner.getAsJsonObject().get("type").getAsString()));
                if (type != null) {
                    spawnBiomes.computeIfAbsent(type, k -> new HashSet<>()).addAll(biomes);
                }
            }
        }
    }

    private static JsonObject readJson(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Finds the class annotated @Mod beside the loaded META-INF/mods.toml, as the mod loader does. */
    private static Class<?> findModClass() throws IOException {
        URL toml = Main.class.getClassLoader().getResource("META-INF/mods.toml");
        if (toml == null) {
            throw new IllegalStateException("No META-INF/mods.toml on the class path");
        }
        Path root;
        try {
            root = Paths.get(toml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                // The first @Mod class found is the only mod loaded, while Forge loads every mod
                // class it finds.
                Class<?> candidate = Class.forName(name.substring(0, name.length() - 6), false, Main.class.getClassLoader());
                if (candidate.isAnnotationPresent(Mod.class)) {
                    return candidate;
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        throw new IllegalStateException("No @Mod class beside " + toml);
    }
}
