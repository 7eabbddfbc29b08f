// Stand-in for the game: the server, its levels (one overworld), players and commands, ticking 20 times a second until halted.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements CommandSource, java.util.concurrent.Executor {
    private volatile boolean running = true;
    private int tickCount;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands;
    private final java.util.Queue<Runnable> pendingTasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;
    /**
     * The seed is fixed at 0 in this stub; the game takes it from its settings or picks one at
     * random.
     */
    private final net.minecraft.world.level.levelgen.WorldOptions worldOptions = new net.minecraft.world.level.levelgen.WorldOptions(0L, true, false);

    /** Newer shape: the world's generation settings. */
    public net.minecraft.world.level.levelgen.WorldGenSettings getWorldGenSettings() { return new net.minecraft.world.level.levelgen.WorldGenSettings(worldOptions); }
    private final net.minecraft.server.packs.repository.PackRepository packRepository = new net.minecraft.server.packs.repository.PackRepository();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();

    public MinecraftServer() {
        net.neoforged.neoforge.server.ServerLifecycleHooks.setCurrentServer(this);
        // Only the overworld and the dimensions found in data exist here; the game also creates
        // the nether and the end.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        net.minecraft.resources.RegistryDataLoader.dimensions(key -> levels.putIfAbsent(key, new ServerLevel(this, key)));
        commands = new Commands(Commands.CommandSelection.DEDICATED, CommandBuildContext.simple(registryAccess()));
    }

    public int getTickCount() { return tickCount; }

    public boolean isRunning() { return running; }

    /** Stops the server: the stopping event is posted once, then each level's saved data is written. */
    public synchronized void halt(boolean waitForShutdown) {
        // waitForShutdown is ignored and saving runs at once on the calling thread, unlike the
        // game, which only clears running (joining the server thread if asked) and saves while
        // stopping on that thread.
        if (!running) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        running = false;
        saveEverything(false, true, true);
        net.fabricmc.fabric.impl.FabricHost.stopped(this);
    }

    /** One game tick: tasks sent from other threads run first, then each level ticks (its entities and block entities). */
    public synchronized void tickServer() {
        for (Runnable task; (task = pendingTasks.poll()) != null; ) task.run();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : getAllLevels()) level.tick(() -> true);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Ticks at 20 per second until halted. */
    public void runServer() {
        serverThread = Thread.currentThread();
        long next = System.nanoTime();
        while (running) {
            tickServer();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    running = false;
                }
            }
        }
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task on the server thread: now when called on it, else before the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else pendingTasks.add(task);
    }

    public java.util.concurrent.CompletableFuture<Void> submit(Runnable task) { return java.util.concurrent.CompletableFuture.runAsync(task, this::execute); }

    /** Runs one console line on the server thread's behalf. */
    public synchronized void handleConsoleInput(String line) {
        // The game's dedicated server queues console lines for its tick and runs stop as an
        // ordinary command; here stop halts at once and other lines run straight away.
        if (line.equals("stop")) {
            halt(false);
        } else if (!line.isBlank()) {
            commands.performPrefixedCommand(createCommandSourceStack(), line);
        }
    }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public net.minecraft.world.level.gamerules.GameRules getGameRules() { return overworld().getGameRules(); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /** Writes the players' and each level's saved data. */
    public synchronized boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        playerList.saveAll();
        for (ServerLevel level : getAllLevels()) {
            level.getDataStorage().save();
            level.saveEntities();
        }
        return true;
    }

    /** The world folder: <game dir>/world. */
    public java.nio.file.Path getWorldPath() { return FMLPaths.GAMEDIR.get().resolve("world"); }

    /**
     * The world folder is always named world in this stub, unlike the game, where the level name
     * is a setting.
     */
    public java.nio.file.Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) { return getWorldPath().resolve(resource.id()).normalize(); }

    public net.minecraft.core.RegistryAccess registryAccess() { return overworld().registryAccess(); }

    /** The data packs (mods add their sources through the add-pack-finders event). */
    public net.minecraft.server.packs.repository.PackRepository getPackRepository() { return packRepository; }

    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }

    public PlayerList getPlayerList() { return playerList; }

    public String[] getPlayerNames() { return playerList.getPlayers().stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new); }

    public GameProfileCache getProfileCache() { return profileCache; }

    /** The world's settings: the overworld's times and the generation options. */
    public net.minecraft.world.level.storage.WorldData getWorldData() {
        return new net.minecraft.world.level.storage.WorldData() {
            @Override public net.minecraft.world.level.storage.ServerLevelData overworldData() {
                return new net.minecraft.world.level.storage.ServerLevelData() {
                    @Override public long getGameTime() { return overworld().getGameTime(); }

                    @Override public long getDayTime() { return overworld().getDayTime(); }
                };
            }

            @Override public net.minecraft.world.level.levelgen.WorldOptions worldGenOptions() { return worldOptions; }
        };
    }

    public Services services() {
        return new Services(new net.minecraft.server.players.UserNameToIdResolver() {
            @Override public java.util.Optional<net.minecraft.server.players.NameAndId> get(java.util.UUID id) { return profileCache.get(id).map(net.minecraft.server.players.NameAndId::new); }

            @Override public java.util.Optional<net.minecraft.server.players.NameAndId> get(String name) { return profileCache.get(name).map(net.minecraft.server.players.NameAndId::new); }
        });
    }

    public Commands getCommands() { return commands; }

    /** Operators have level 4, everyone else 0. */
    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? Commands.LEVEL_OWNERS : Commands.LEVEL_ALL; }

    /** The console: full permission, in the overworld at its origin. */
    public CommandSourceStack createCommandSourceStack() {
        // The console sits at the origin in this stub, while the game places it at the overworld's
        // spawn point.
        return new CommandSourceStack(this, Vec3.ZERO, overworld(), Commands.LEVEL_OWNERS, "Server", Component.literal("Server"), this, null);
    }

    @Override public void sendSystemMessage(Component message) { System.out.println(message.getString()); }

    @Override public boolean acceptsSuccess() { return true; }

    @Override public boolean acceptsFailure() { return true; }

    @Override public boolean shouldInformAdmins() { return true; }
}
