// Stand-in for Minecraft 1.20.1's integrated server ("Singleplayer", minus gameplay).
//
// A world directory holds the saved data (<world>/data/<name>.dat); the overworld is a flat floor
// (top layer y = -61, so players stand at y = -60) and every data/<ns>/dimension/<name>.json on the
// classpath adds a level <ns>:<name> (a minecraft:flat generator's layers make its floor; none: void).
//
// Client stand-in hooks (the game does these through its connection and packets):
//   new MinecraftServer(gameDirectory, worldDirectory); start()   builds commands (RegisterCommandsEvent)
//                                       and ticks 20 times a second on the "Server thread";
//   stop()                              logs every player out, saves, posts ServerStoppedEvent;
//   joinLocal(name, uuid)               joins a player with permission level 2 and connects it as the
//                                       local client (LocalConnection); join(name, uuid, level) joins one
//                                       without a client (a second player); leave(player) logs out;
//   runCommand(player, "/backrooms exit")  runs a command as the player (feedback in player.messages());
//   placeBlock(player, pos, state) / breakBlock(player, pos)  with Forge's events, as a click would;
//   execute(runnable) / call(supplier)  run on the server thread (call waits for the result).
// Tests may skip start() and drive it with init() and tickServer() on their own thread.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.network.LocalConnection;

public class MinecraftServer {
    private static final int OVERWORLD_FLOOR_TOP = -61, MIN_Y = -64;
    private static final long TICK_NANOS = 50_000_000L;
    private static final int AUTOSAVE_TICKS = 6000;

    private final File gameDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;
    private volatile boolean running, initialized, stopped;
    private int tickCount;

    public MinecraftServer(File gameDirectory, Path worldDirectory) {
        this.gameDirectory = gameDirectory;
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, OVERWORLD_FLOOR_TOP,
                new DimensionDataStorage(worldDirectory.resolve("data").toFile())));
        for (Map.Entry<ResourceLocation, Integer> e : datapackDimensions().entrySet()) {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, e.getKey());
            if (levels.containsKey(key)) continue;
            Path data = worldDirectory.resolve("dimensions").resolve(e.getKey().m_135827_()).resolve(e.getKey().m_135815_()).resolve("data");
            levels.put(key, new ServerLevel(this, key, e.getValue(), new DimensionDataStorage(data.toFile())));
        }
    }

    /** getServerDirectory */
    public File m_6237_() { return gameDirectory; }
    /** overworld */
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    /** getLevel(key): null if absent */
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }
    /** isSameThread: on the server thread (or no thread was started) */
    public boolean m_18695_() { Thread t = serverThread; return t == null || t == Thread.currentThread(); }

    /** Queues work for the server thread (run at the start of the next tick). */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs on the server thread and waits for the result (directly when already there). */
    public <T> T call(Supplier<T> task) {
        if (m_18695_()) return task.get();
        CompletableFuture<T> result = new CompletableFuture<>();
        execute(() -> {
            try { result.complete(task.get()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        return result.join();
    }

    /** Builds the commands (RegisterCommandsEvent), once. */
    public synchronized void init() {
        if (initialized) return;
        initialized = true;
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
    }

    /** init(), then ticks 20 times a second on its own thread until stop(). */
    public synchronized void start() {
        init();
        if (running) return;
        running = true;
        Thread thread = new Thread(this::runLoop, "Server thread");
        thread.setDaemon(true);
        serverThread = thread;
        thread.start();
    }

    private void runLoop() {
        long next = System.nanoTime();
        while (running) {
            try {
                tickServer();
            } catch (Throwable t) {
                System.err.println("[Server] Exception in server tick loop: " + t);
                t.printStackTrace();
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); } catch (InterruptedException e) { break; }
            } else if (wait < -40 * TICK_NANOS) {
                next = System.nanoTime(); // more than two seconds behind: skip the missed ticks, as the game does
            }
        }
        runTasks();
    }

    private void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) {
            try {
                r.run();
            } catch (RuntimeException e) {
                System.err.println("[Server] Error running task: " + e);
                e.printStackTrace();
            }
        }
    }

    /** One server tick: queued tasks, ServerTickEvent START, levels, ServerTickEvent END, autosave. */
    public void tickServer() {
        runTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        for (ServerPlayer player : playerList.m_11314_()) player.m_8119_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        if (tickCount % AUTOSAVE_TICKS == 0) save();
    }

    /** Writes every level's dirty saved data. */
    public void save() { for (ServerLevel level : levels.values()) level.m_8895_().m_78151_(); }

    /** Stops the tick thread, logs every player out, saves and posts ServerStoppedEvent (once). */
    public void stop() {
        Thread thread;
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            running = false;
            thread = serverThread;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try { thread.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        serverThread = null;
        runTasks();
        for (ServerPlayer player : playerList.m_11314_()) leave(player);
        save();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    /** Joins a player without a client, at the overworld spawn; posts PlayerLoggedInEvent. */
    public ServerPlayer join(String name, UUID id, int permissionLevel) {
        return call(() -> {
            ServerLevel level = m_129783_();
            ServerPlayer player = new ServerPlayer(this, level, id, name, permissionLevel);
            BlockPos spawn = level.m_220360_();
            player.m_8999_(level, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0f, 0.0f);
            player.m_6853_(true);
            player.addToLevel();
            playerList.add(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            return player;
        });
    }

    /** Joins the local (window) player with permission level 2 and connects it as the local client. */
    public ServerPlayer joinLocal(String name, UUID id) {
        ServerPlayer player = join(name, id, 2);
        LocalConnection.connect(player);
        return player;
    }

    /** Logs a player out: PlayerLoggedOutEvent, then removal (and the local connection, if it is that player). */
    public void leave(ServerPlayer player) {
        call(() -> {
            if (playerList.m_11259_(player.m_20148_()) != player) return null;
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            playerList.remove(player);
            player.removeFromLevel();
            return null;
        });
        if (LocalConnection.player() == player) LocalConnection.disconnect();
    }

    /** Runs a command as the player; returns the command's result (0 on failure). */
    public int runCommand(ServerPlayer player, String command) {
        return call(() -> commands.m_230957_(new CommandSourceStack(player, player.permissionLevel()), command));
    }

    /**
     * The player places a block at pos in its level (a right click on the face of an adjacent block):
     * refused unless pos is air or liquid; PlayerInteractEvent.RightClickBlock first, then the block is
     * set and BlockEvent.EntityPlaceEvent posted; a canceled event puts the old state back.
     */
    public boolean placeBlock(ServerPlayer player, BlockPos pos, BlockState state) {
        return call(() -> {
            ServerLevel level = player.m_284548_();
            BlockState old = level.m_8055_(pos);
            if (!old.m_60795_() && !old.m_60734_().isLiquid()) return false;
            BlockPos against = pos.m_7495_();
            if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, against, Direction.UP))) return false;
            BlockSnapshot snapshot = BlockSnapshot.create(level, pos);
            if (!level.m_7731_(pos, state, 11)) return false;
            if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, level.m_8055_(against), player))) {
                snapshot.restore();
                return false;
            }
            return true;
        });
    }

    /**
     * The player breaks the block at pos: PlayerInteractEvent.LeftClickBlock, then BlockEvent.BreakEvent;
     * if neither is canceled the block becomes air.
     */
    public boolean breakBlock(ServerPlayer player, BlockPos pos) {
        return call(() -> {
            ServerLevel level = player.m_284548_();
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) return false;
            if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP))) return false;
            if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) return false;
            return level.m_7471_(pos, false);
        });
    }

    /** data/<ns>/dimension/<name>.json on the classpath: id to floor top (Integer.MIN_VALUE for void). */
    private static Map<ResourceLocation, Integer> datapackDimensions() {
        Map<ResourceLocation, Integer> found = new LinkedHashMap<>();
        ClassLoader loader = MinecraftServer.class.getClassLoader();
        List<String> paths = new ArrayList<>();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    Path root = Paths.get(url.toURI()).getParent();
                    try (Stream<Path> files = Files.walk(root.resolve("data"), 3)) {
                        files.forEach(p -> paths.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
                    }
                } else if (url.getProtocol().equals("jar")) {
                    URLConnection connection = url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) paths.add(e.nextElement().getName());
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            System.err.println("[Server] Could not list dimensions: " + e);
        }
        for (String path : paths) {
            String[] parts = path.split("/");
            if (parts.length != 4 || !parts[0].equals("data") || !parts[2].equals("dimension") || !parts[3].endsWith(".json")) continue;
            ResourceLocation id = ResourceLocation.m_135820_(parts[1] + ":" + parts[3].substring(0, parts[3].length() - 5));
            if (id == null || found.containsKey(id)) continue;
            found.put(id, floorTop(loader, path));
        }
        return found;
    }

    private static int floorTop(ClassLoader loader, String path) {
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) return Integer.MIN_VALUE;
            JsonObject generator = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("generator");
            if (generator == null || !"minecraft:flat".equals(generator.get("type").getAsString())) return Integer.MIN_VALUE;
            int height = 0;
            JsonObject settings = generator.getAsJsonObject("settings");
            if (settings != null && settings.has("layers")) for (JsonElement layer : settings.getAsJsonArray("layers")) height += layer.getAsJsonObject().get("height").getAsInt();
            return height == 0 ? Integer.MIN_VALUE : MIN_Y + height - 1;
        } catch (IOException | RuntimeException e) {
            System.err.println("[Server] Bad dimension " + path + ": " + e);
            return Integer.MIN_VALUE;
        }
    }
}
