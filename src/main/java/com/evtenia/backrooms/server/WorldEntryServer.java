/*
 * Decides when a player on the server is taken out of the normal world into a shared simulated
 * scene, parks them in a private cell of a holding dimension while the scene runs, and returns
 * them afterwards. Forge handlers record which collidable blocks each player placed and drop those
 * records when blocks break or move. The end-of-tick handler runs every player through a fixed
 * chain of states: login opening, queued command, floor fall, active visitor, pending resume, and
 * policy evaluation, where a WorldEntryPolicy trigger starts either a fall or a direct entry.
 * Runtime state lives in a per-server Service that loads the map and session off-thread, while
 * placements and each player's visit record persist in Data so an interrupted visit resumes later.
 * Client messages are accepted only with the token issued for the current opening or visit.
 */
package com.evtenia.backrooms.server;

import com.evtenia.backrooms.engine.ArrivalPlaybackPolicy;
import com.evtenia.backrooms.engine.FloorBirdFall;
import com.evtenia.backrooms.engine.WorldEntryContact;
import com.evtenia.backrooms.engine.WorldEntryMutations;
import com.evtenia.backrooms.engine.WorldEntryPolicy;
import com.evtenia.backrooms.engine.imported.BundledMapResources;
import com.evtenia.backrooms.engine.imported.ImportedMap;
import com.evtenia.backrooms.engine.net.SharedSimulationSession;
import com.evtenia.backrooms.network.EntryNetwork;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * All members are static; the handlers reach shared state only through the per-server Service
 * (runtime) and Data (saved) objects.
 */
@Mod.EventBusSubscriber(modid = "backrooms")
public final class WorldEntryServer {

    /**
     * Dimension that holds the visitor cells; enter() does nothing and pin() skips its teleport
     * when the server has no level for this key.
     */
    private static final ResourceKey<Level> HOLDING = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("backrooms", "holding"));
    /**
     * Bounds the stored placements both when loading and after each confirmed insert, where the
     * oldest entry is dropped.
     */
    private static final int MAX_PLACEMENTS = 8192;
    /**
     * Trackers beyond this count are evicted, oldest first, but a tracker with a visit in progress
     * is never evicted.
     */
    private static final int MAX_TRACKERS = 256;
    /**
     * Caps active visitors plus players in a floor fall together.
     */
    private static final int MAX_VISITORS = 32;
    /**
     * Weak keys let a stopped server's Service be collected; stopped() also removes the entry
     * itself.
     */
    private static final Map<MinecraftServer, Service> SERVICES = new WeakHashMap<>();
    private static final Random RANDOM = new Random();

    private WorldEntryServer() {}

    /**
     * Placement key: the dimension id as text plus the block position packed into one long.
     */
    private record Location(String dimension, long position) {}
    private record Placement(UUID owner, String block) {}
    /**
     * A placement seen by the event but not yet confirmed; expected is the block state at that
     * position when the event fired, compared again at the end of the tick.
     */
    private record Pending(ServerLevel level, BlockPos pos, UUID owner, BlockState expected) {}
    /**
     * The tick is the server tick for openings but the player's tracker tick for safe anchors and
     * fall anchors, so prepareVisit compares it against Tracker.tick.
     */
    private record Anchor(ServerLevel level, double x, double y, double z, float yaw, float pitch, long tick) {}

    /**
     * Only policy and visit are saved; landing tracking, safe anchors and retry timers start fresh
     * after a reload. visit is non-null from prepareVisit until a successful exit,
     * resumeWaitStarted is -1 when no resume is pending, and retryRestoreAt throttles exit
     * attempts to one per 100 ticks.
     */
    private static final class Tracker {
        WorldEntryPolicy policy; CompoundTag visit; boolean wasGrounded = true; double airTop = Double.NaN;
        long tick; long resumeWaitStarted = -1L; long retryRestoreAt; final ArrayDeque<Anchor> safe = new ArrayDeque<>();
        Tracker(WorldEntryPolicy p) { policy = p; }
    }

    /**
     * Saved under "backrooms_entry" in the overworld's data storage; the insertion order of placed
     * is used as age, so the first key is always the oldest.
     */
    public static final class Data extends SavedData {
        final LinkedHashMap<Location, Placement> placed = new LinkedHashMap<>();
        final LinkedHashMap<UUID, Tracker> players = new LinkedHashMap<>();
        /**
         * nextCell gives each new visit its own cell index; floorBirdElapsed mirrors the session's
         * value so it survives restarts, with -1 as the default.
         */
        int nextCell; double floorBirdElapsed = -1.0;

        /**
         * Reads defensively: a negative next_cell becomes 0, entries without a UUID are skipped,
         * and dimension or block strings longer than 128 characters drop the placement.
         */
        static Data load(CompoundTag tag) {
            Data d = new Data(); d.nextCell = Math.max(0, tag.m_128451_("next_cell"));
            ListTag blocks = tag.m_128437_("placements", 10);
            // Type 6 is a double tag; a missing, non-finite or out-of-range value leaves the
            // default of -1.
            if (tag.m_128425_("floor_bird_elapsed", 6)) {
                double elapsed = tag.m_128459_("floor_bird_elapsed");
                if (Double.isFinite(elapsed) && elapsed >= -1.0 && elapsed <= FloorBirdFall.DURATION) {
                    d.floorBirdElapsed = elapsed;
                }
            }
            // Only the newest MAX_PLACEMENTS entries are read, since save writes oldest first:
            // with 9000 saved entries the loop starts at index 808 and keeps 8192.
            for (int i = Math.max(0, blocks.size() - MAX_PLACEMENTS); i < blocks.size(); i++) {
                CompoundTag b = blocks.m_128728_(i);
                if (!b.m_128403_("owner")) continue;
                String dimension = b.m_128461_("dimension"), block = b.m_128461_("block");
                if (dimension.length() <= 128 && block.length() <= 128) {
                    d.placed.put(new Location(dimension, b.m_128454_("pos")),
                            new Placement(b.m_128342_("owner"), block));
                }
            }
            ListTag players = tag.m_128437_("players", 10);
            for (int i = 0; i < players.size(); i++) {
                CompoundTag p = players.m_128728_(i);
                if (!p.m_128403_("id")) continue;
                // The policy is rebuilt from the three numbers save writes for it.
                Tracker t = new Tracker(new WorldEntryPolicy(
                        p.m_128454_("active_ticks"), p.m_128451_("eligible_at"), p.m_128451_("no_wall_ticks")));
                if (p.m_128425_("visit", 10)) t.visit = p.m_128469_("visit").m_6426_();
                // A tracker with a visit is always kept so an unfinished visit can resume; others
                // are kept only while fewer than MAX_TRACKERS are loaded.
                if (t.visit != null || d.players.size() < MAX_TRACKERS) d.players.put(p.m_128342_("id"), t);
            }
            return d;
        }

        /**
         * Writes a copy of each visit tag, so later edits to the live tag never alias the saved
         * one.
         */
        @Override public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128347_("floor_bird_elapsed", floorBirdElapsed);
            ListTag blocks = new ListTag();
            placed.forEach((key, value) -> {
                CompoundTag b = new CompoundTag(); b.m_128359_("dimension", key.dimension);
                b.m_128356_("pos", key.position); b.m_128362_("owner", value.owner); b.m_128359_("block", value.block); blocks.add(b);
            });
            tag.m_128365_("placements", blocks);
            ListTag playersTag = new ListTag();
            players.forEach((id, t) -> {
                CompoundTag p = new CompoundTag(); p.m_128362_("id", id); p.m_128356_("active_ticks", t.policy.activeTicks());
                p.m_128405_("eligible_at", t.policy.eligibleAt()); p.m_128405_("no_wall_ticks", t.policy.noWallTicks());
                if (t.visit != null) p.m_128365_("visit", t.visit.m_6426_()); playersTag.add(p);
            });
            tag.m_128365_("players", playersTag); tag.m_128405_("schema", 2); tag.m_128405_("next_cell", nextCell); return tag;
        }

        /**
         * Creates a tracker on first use with a fresh random policy and marks the data dirty only
         * on that path. When a 257th tracker is added, the oldest tracker without a visit is
         * removed; if every other tracker is mid-visit, nothing is removed and the map stays over
         * the cap.
         */
        Tracker tracker(UUID id) {
            Tracker t = players.get(id); if (t != null) return t;
            t = new Tracker(new WorldEntryPolicy(RANDOM.nextDouble())); players.put(id, t);
            // Evict the oldest tracker that is not mid-visit and not the one just added.
            if (players.size() > MAX_TRACKERS) for (var it = players.entrySet().iterator(); it.hasNext();) {
                var entry = it.next(); if (entry.getValue().visit == null && !entry.getKey().equals(id)) { it.remove(); break; }
            }
            m_77762_(); return t;
        }
    }

    /**
     * Latest client activity report. lastTick starts at -1000 so a new entry reads as stale;
     * tick() trusts the normal flag only for 30 ticks after a report.
     */
    private static final class Activity { long lastTick = -1000L; boolean normal; double pushX; double pushZ; }
    /**
     * started is a server tick; noPhysics holds the player's flag before the fall so it can be
     * restored.
     */
    private record Falling(Anchor anchor, long started, boolean noPhysics) {}

    /**
     * Login presentation state. The token must come back from the client to finish it, and the
     * food values captured here are reapplied every tick while it lasts.
     */
    private static final class Opening {
        final UUID token = UUID.randomUUID(); final Anchor anchor;
        final int food; final float saturation; boolean sent;

        Opening(ServerPlayer p, long tick) {
            anchor = new Anchor(p.m_284548_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_(), tick);
            food = p.m_36324_().m_38702_(); saturation = p.m_36324_().m_38722_();
        }
    }

    /**
     * The token authenticates every scene message from this visit. ready turns true once the
     * session accepts the player; packetsThisTick is reset each server tick by tick().
     */
    private static final class Visitor {
        final UUID token = UUID.randomUUID(); final UUID player; final int cell; final boolean resumed;
        boolean ready; long entered; int packetsThisTick;

        Visitor(UUID player, int cell, boolean resumed, long entered) {
            this.player = player; this.cell = cell; this.resumed = resumed; this.entered = entered;
        }
    }

    private record Loaded(ImportedMap map, SharedSimulationSession session) {}

    /**
     * Never saved. loading is non-null while the async load runs, map and session are set by poll
     * once it ends, and a non-empty failure blocks every later load for the server's lifetime.
     */
    private static final class Service {
        final List<Pending> pending = new ArrayList<>();
        final Map<UUID, Activity> activity = new HashMap<>();
        final Map<UUID, Visitor> visitors = new HashMap<>();
        final Map<UUID, Falling> falls = new HashMap<>();
        final Map<UUID, Opening> openings = new HashMap<>();
        final Set<UUID> queuedCommands = new HashSet<>();
        final Map<UUID, Long> auditFloorUntil = new HashMap<>();
        CompletableFuture<Loaded> loading;
        ImportedMap map; SharedSimulationSession session; String failure = ""; long tick;

        /**
         * Repeated calls are no-ops while loading, loaded or failed. The saved bird state is read
         * on the server thread before going async; the worker installs the bundled map, opens it
         * with a size limit, builds the session, and closes the map itself if the session cannot
         * be built.
         */
        void load(MinecraftServer server) {
            if (loading != null || map != null || !failure.isEmpty()) return;
            Path directory = server.m_6237_().toPath();
            double savedBirdElapsed = data(server).floorBirdElapsed;
            loading = CompletableFuture.supplyAsync(() -> {
                try {
                    Path installed = BundledMapResources.install(directory, false);
                    ImportedMap map = ImportedMap.openReview(installed, 1_048_576L);
                    try {
                        SharedSimulationSession session = new SharedSimulationSession(
                                map.createGameplayWorld(-3.374727172851563, -2.4821393203735354, 3.6030891418457034));
                        session.restoreBirdElapsed(savedBirdElapsed);
                        return new Loaded(map, session);
                    } catch (Exception e) { map.close(); throw e; }
                } catch (Exception e) { throw new CompletionException(e); }
            });
        }

        /**
         * Runs on the server thread from tick() and commandEnter(); a failed load is turned into
         * the failure string so load() stops retrying, and loading is cleared either way.
         */
        void poll() {
            if (loading == null || !loading.isDone()) return;
            try { Loaded result = loading.join(); map = result.map; session = result.session; }
            catch (Exception e) { failure = e.toString(); System.err.println("[Backrooms] Server map: " + e); }
            loading = null;
        }
    }

    /**
     * Created on first use for each server.
     */
    private static Service service(MinecraftServer server) { return SERVICES.computeIfAbsent(server, s -> new Service()); }
    private static Data data(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(Data::load, Data::new, "backrooms_entry");
    }
    private static Location key(ServerLevel level, BlockPos pos) {
        return new Location(level.m_46472_().m_135782_().toString(), pos.m_121878_());
    }
    private static String blockId(BlockState state) {
        return BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
    }

    /**
     * Dispatch order matters: opening finishes and activity reports are handled first, every other
     * message is dropped while an opening is active or when the sender has no visitor, and a
     * visitor may send at most 8 scene messages per tick, so the ninth and later are ignored until
     * tick() resets the count.
     */
    public static void receive(ServerPlayer player, EntryNetwork.ClientMessage message) {
        Service s = service(player.f_8924_); UUID id = player.m_20148_();
        if (message instanceof EntryNetwork.OpeningFinished m) {
            Opening o = s.openings.get(id);
            // The finish only counts after the open was sent and with the same token, so a reply
            // to an earlier opening cannot end this one.
            if (o != null && o.sent && o.token.equals(m.token())) finishOpening(player, s, o);
            return;
        }
        if (message instanceof EntryNetwork.Activity m) {
            // Non-finite pushes are rejected, values are clamped to [-1, 1], and only the first
            // report in a server tick is kept.
            if (!Float.isFinite(m.pushX()) || !Float.isFinite(m.pushZ())) return;
            Activity a = s.activity.computeIfAbsent(id, k -> new Activity());
            if (a.lastTick == s.tick) return;
            a.lastTick = s.tick; a.normal = m.normalPlay();
            a.pushX = Math.max(-1f, Math.min(1f, m.pushX())); a.pushZ = Math.max(-1f, Math.min(1f, m.pushZ()));
            return;
        }
        if (s.openings.containsKey(id)) return;
        Visitor v = s.visitors.get(id); if (v == null || ++v.packetsThisTick > 8) return;
        // Any scene message other than the first four types is taken as an exit request for token
        // lookup.
        UUID token = message instanceof EntryNetwork.Ready m ? m.token()
                : message instanceof EntryNetwork.Input m ? m.token()
                : message instanceof EntryNetwork.Interact m ? m.token()
                : message instanceof EntryNetwork.Respawn m ? m.token()
                : ((EntryNetwork.ExitRequest) message).token();
        // Until the session has loaded, scene messages with a valid token are still ignored.
        if (!v.token.equals(token) || s.session == null) return;
        if (message instanceof EntryNetwork.Ready m) {
            if (v.ready) return;
            // The client's map hash is compared with the installed map directory name; a mismatch
            // sends the player back without completion.
            if (!s.map.directory.getFileName().toString().equals(m.mapHash())) {
                exit(player, s, v, false, "Backrooms map mismatch. Install the same mod version as the server.");
                return;
            }
            if (!m.assetsReady()) {
                exit(player, s, v, false, "Backrooms scene could not initialize. Details: logs/latest.log");
                return;
            }
            Tracker t = data(player.f_8924_).tracker(id);
            // A new visit has no engine bytes, so the session gets an empty array and starts the
            // player fresh.
            byte[] saved = t.visit == null ? new byte[0] : t.visit.m_128463_("engine");
            if (!s.session.join(id, saved)) {
                exit(player, s, v, false, "Shared scene could not accept this player");
                return;
            }
            // Input, interact, exit and respawn are only acted on after this point.
            v.ready = true;
        } else if (v.ready && message instanceof EntryNetwork.Input m) {
            // Only the low five button bits reach the session.
            if (m.finite()) s.session.acceptInput(id, m.sequence(), m.forward(), m.strafe(), m.buttons() & 31, m.yaw(), m.pitch());
        } else if (v.ready && message instanceof EntryNetwork.Interact) {
            // Interacting at a point where the session allows exit completes the visit instead of
            // forwarding the interaction.
            if (s.session.canExit(id)) exit(player, s, v, true, ""); else s.session.interact(id);
        } else if (v.ready && message instanceof EntryNetwork.ExitRequest && s.session.canExit(id)) exit(player, s, v, true, "");
        else if (v.ready && message instanceof EntryNetwork.Respawn) s.session.respawn(id);
    }

    /**
     * Lowest priority so other handlers can cancel first. Placement is refused while visiting or
     * during an opening or fall; a multi-place event queues each replaced position.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)) return;
        Service s = service(p.f_8924_);
        if (s.visitors.containsKey(p.m_20148_()) || protectedPresentation(p)) { event.setCanceled(true); return; }
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi)
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) queue(s, p, snapshot.getPos());
        else queue(s, p, event.getPos());
    }

    /**
     * At most 512 placements are queued per tick; extra ones in the same tick are never recorded.
     */
    private static void queue(Service s, ServerPlayer p, BlockPos pos) {
        if (s.pending.size() < 512) s.pending.add(new Pending(p.m_284548_(), pos.m_7949_(), p.m_20148_(), p.m_284548_().m_8055_(pos)));
    }

    /**
     * Any player breaking a recorded block removes its record, whoever owned it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void broken(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer p)) return;
        if (service(p.f_8924_).visitors.containsKey(p.m_20148_()) || protectedPresentation(p)) { event.setCanceled(true); return; }
        Data d = data(p.f_8924_); if (d.placed.remove(key(p.m_284548_(), event.getPos())) != null) d.m_77762_();
    }

    /**
     * The resolver is run here to learn which blocks move. More than 128 pushed plus destroyed
     * blocks clears every record in the dimension; otherwise the piston, its face position, each
     * moved block's origin and destination, and each destroyed block are invalidated.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void piston(PistonEvent.Pre event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        PistonStructureResolver resolver = event.getStructureHelper();
        if (resolver == null) { return; }
        resolver.m_60422_();
        if (resolver.m_60436_().size() + resolver.m_60437_().size() > 128) {
            invalidateDimension(level);
            return;
        }
        Set<Location> changed = new HashSet<>();
        changed.add(key(level, event.getPos()));
        changed.add(key(level, event.getFaceOffsetPos()));
        for (BlockPos pos : resolver.m_60436_()) {
            changed.add(key(level, pos));
            changed.add(key(level, pos.m_121945_(resolver.m_155942_())));
        }
        for (BlockPos pos : resolver.m_60437_()) changed.add(key(level, pos));
        invalidate(level, changed);
    }

    /**
     * Same scheme as pistons with a threshold of 8192 affected blocks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void explosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        List<BlockPos> blocks = event.getAffectedBlocks();
        if (blocks.size() > 8192) { invalidateDimension(level); return; }
        Set<Location> changed = new HashSet<>();
        for (BlockPos pos : blocks) changed.add(key(level, pos));
        invalidate(level, changed);
    }

    /**
     * The mutation helper clears matching records and pending placements; data is marked dirty
     * only when it reports a change.
     */
    private static void invalidate(ServerLevel level, Set<Location> changed) {
        Data d = data(level.m_7654_()); Service s = service(level.m_7654_());
        if (WorldEntryMutations.invalidate(d.placed, s.pending, changed, q -> key(q.level, q.pos))) d.m_77762_();
    }

    /**
     * Drops every record and pending placement whose key is in this level's dimension.
     */
    private static void invalidateDimension(ServerLevel level) {
        Data d = data(level.m_7654_()); Service s = service(level.m_7654_());
        String dimension = level.m_46472_().m_135782_().toString();
        if (WorldEntryMutations.invalidateScope(d.placed, s.pending, k -> k.dimension.equals(dimension),
                q -> key(q.level, q.pos))) d.m_77762_();
    }

    /**
     * This and the next three handlers block damage, interaction, attacks and drops while a visit
     * is pending or active or a presentation runs; each lookup creates a tracker if none exists.
     */
    @SubscribeEvent public static void protect(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && (data(p.f_8924_).tracker(p.m_20148_()).visit != null || protectedPresentation(p))) event.setCanceled(true);
    }
    @SubscribeEvent public static void interactOutside(PlayerInteractEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && (data(p.f_8924_).tracker(p.m_20148_()).visit != null
                || protectedPresentation(p)) && event.isCancelable()) event.setCanceled(true);
    }
    @SubscribeEvent public static void attackOutside(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && (data(p.f_8924_).tracker(p.m_20148_()).visit != null || protectedPresentation(p))) event.setCanceled(true);
    }
    @SubscribeEvent public static void dropOutside(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer p && (data(p.f_8924_).tracker(p.m_20148_()).visit != null || protectedPresentation(p))) {
            // The tossed stack is put back into the inventory since cancelling alone would not
            // return it.
            event.setCanceled(true); p.m_150109_().m_150079_(event.getEntity().m_32055_());
        }
    }

    /**
     * Runs once per server tick at END. Order: advance the tick and poll the load, confirm pending
     * placements, run each online player through the state chain, tick the session and send
     * snapshots, then persist bird state and engine saves.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer(); Service s = service(server); Data d = data(server);
        s.tick++; s.poll();
        // A placement is confirmed only if the block is unchanged since the event, is not air and
        // has a collision shape. Removing before putting moves a re-placed key to newest; over the
        // cap the oldest entry goes.
        for (Pending q : s.pending) if (q.level.m_8055_(q.pos).equals(q.expected) && !q.expected.m_60795_()
                && !q.expected.m_60812_(q.level, q.pos).m_83281_()) {
            Location key = key(q.level, q.pos); d.placed.remove(key);
            d.placed.put(key, new Placement(q.owner, blockId(q.expected)));
            if (d.placed.size() > MAX_PLACEMENTS) d.placed.remove(d.placed.keySet().iterator().next());
            d.m_77762_();
        }
        // Unconfirmed placements are discarded, not retried.
        s.pending.clear();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            UUID id = p.m_20148_(); Tracker t = d.tracker(id); Visitor v = s.visitors.get(id);
            Opening opening = s.openings.get(id);
            if (opening != null) {
                Anchor a = opening.anchor;
                // The opening ends if the player dies, changes level, moves more than 8 blocks
                // away (squared distance 64) or after 18000 ticks. After 20 ticks the client is
                // told to open; until it ends the player is held at the anchor with food frozen.
                if (!p.m_6084_() || p.m_284548_() != a.level || p.m_20275_(a.x, a.y, a.z) > 64.0
                        || s.tick - a.tick > 20L * 60L * 15L) { finishOpening(p, s, opening); continue; }
                if (!opening.sent && s.tick - a.tick >= 20L) {
                    opening.sent = true;
                    EntryNetwork.send(p, new EntryNetwork.Opening(opening.token, true));
                }
                p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0.0f;
                if (p.m_20275_(a.x, a.y, a.z) > 0.0001) p.m_8999_(a.level, a.x, a.y, a.z, a.yaw, a.pitch);
                p.m_36324_().m_38705_(opening.food); p.m_36324_().m_38717_(opening.saturation);
                continue;
            }
            if (s.queuedCommands.contains(id)) {
                // Retried every tick; load() only starts work once, and success means the session
                // became available.
                s.load(server);
                if (!s.failure.isEmpty()) {
                    s.queuedCommands.remove(id);
                    p.m_213846_(Component.m_237113_("Backrooms could not load: " + s.failure));
                } else if (s.session != null) {
                    s.queuedCommands.remove(id); commandEnter(p, false);
                    // Skip the rest of this player's tick only if the entry actually happened.
                    if (s.visitors.containsKey(id)) continue;
                }
            }
            Falling fall = s.falls.get(id);
            if (fall != null) {
                // The player sinks by min(4.5, 3.8·t²) blocks with t in seconds: at t = 1.0 the
                // drop is 3.8, at 1.1 it would be 4.598 and is capped at 4.5. The fall then ends
                // and entry runs as a resume because prepareVisit already built the visit.
                Anchor a = fall.anchor; double elapsed = (s.tick - fall.started) / 20.0; p.f_19794_ = true;
                p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0.0f;
                p.m_8999_(a.level, a.x, a.y - Math.min(4.5, 3.8 * elapsed * elapsed), a.z, a.yaw, a.pitch);
                if (elapsed >= 1.1) {
                    s.falls.remove(id); p.f_19794_ = fall.noPhysics;
                    EntryNetwork.send(p, new EntryNetwork.Falling(false));
                    enter(p, s, t, true, WorldEntryPolicy.Contact.FLOOR_FALL);
                }
                continue;
            }
            if (v != null) {
                // Pinned every tick. A visitor whose client never became ready is sent back after
                // 18000 ticks, with attempts spaced 100 ticks apart in case the return area is
                // blocked.
                v.packetsThisTick = 0; pin(p, v.cell, t);
                if (!v.ready && s.tick - v.entered > 20L * 60L * 15L && s.tick >= t.retryRestoreAt) {
                    t.retryRestoreAt = s.tick + 100L;
                    exit(p, s, v, false, "Scene entry timed out");
                }
                continue;
            }
            Activity a = s.activity.get(id);
            // With the audit property set and an audit window open, the player counts as normal
            // with no push, regardless of client reports.
            if (Boolean.getBoolean("backrooms.audit.allowCommands")
                    && s.auditFloorUntil.getOrDefault(id, 0L) > s.tick) {
                if (a == null) { a = new Activity(); s.activity.put(id, a); }
                a.normal = true; a.lastTick = s.tick; a.pushX = a.pushZ = 0.0;
            }
            // normal needs an activity report from the last 30 ticks plus basic state checks; safe
            // adds ground and movement checks on top of normal.
            boolean normal = a != null && a.normal && s.tick - a.lastTick <= 30L && p.m_6084_()
                    && !p.m_5833_() && p.f_36096_ == p.f_36095_;
            boolean safe = normal && p.m_20096_() && !p.m_20159_() && !p.m_5803_() && !p.m_21255_()
                    && !p.m_150110_().f_35935_ && !p.m_20072_() && !p.m_20077_() && !p.m_6060_();
            // Advances only for players that reached policy evaluation, so safe-anchor ages skip
            // time spent in other states.
            t.tick++;
            // A saved visit without a visitor means the player must be resumed, such as after
            // relogging. They are pinned while the map loads and sent home if loading failed or
            // 2400 ticks pass; a temporary Visitor supplies the token for the exit message.
            if (t.visit != null) {
                if (t.resumeWaitStarted < 0L) t.resumeWaitStarted = s.tick;
                int cell = t.visit.m_128451_("cell"); pin(p, cell, t); s.load(server);
                if (!s.failure.isEmpty() || s.tick - t.resumeWaitStarted > 20L * 120) {
                    if (s.tick >= t.retryRestoreAt) {
                        t.retryRestoreAt = s.tick + 100L;
                        exit(p, s, new Visitor(id, cell, true, s.tick), false, !s.failure.isEmpty()
                                ? "The shared scene could not load. You have been returned to the normal world."
                                : "The shared scene could not resume in time. You have been returned to the normal world.");
                    }
                    continue;
                }
                // Resumes as soon as the session exists and there is room; otherwise waits and
                // retries next tick.
                if (s.session != null && s.visitors.size() < MAX_VISITORS) enter(p, s, t, true, WorldEntryPolicy.Contact.NONE);
                continue;
            }
            // Start loading the map shortly before the player may become eligible.
            if (!p.m_9236_().m_46472_().equals(HOLDING) && t.policy.activeTicks() >= WorldEntryPolicy.MIN_TICKS - 200L) s.load(server);
            // airTop tracks the highest y while airborne. Landing means safe, previously airborne
            // and dropped more than 0.35: peaking at 65.25 and landing at 64.0 gives 1.25, so it
            // counts.
            if (normal && !p.m_20096_()) t.airTop = Double.isFinite(t.airTop) ? Math.max(t.airTop, p.m_20186_()) : p.m_20186_();
            boolean landing = safe && !t.wasGrounded && Double.isFinite(t.airTop) && t.airTop - p.m_20186_() > 0.35;
            // On a landing tick airTop is kept for the checks below and cleared at the end of the
            // loop body.
            t.wasGrounded = p.m_20096_(); if (p.m_20096_() && !landing) t.airTop = Double.NaN;
            // A safe anchor is added every 10 tracker ticks when the player's box is free of
            // collisions; only the newest 16 are kept.
            if (safe && t.tick % 10 == 0 && p.m_284548_().m_45756_(p, p.m_20191_()))
                t.safe.addLast(new Anchor(p.m_284548_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_(), t.tick));
            while (t.safe.size() > 16) t.safe.removeFirst();
            WorldEntryPolicy.Contact contact = WorldEntryPolicy.Contact.NONE;
            // Wall contact is checked only when safe and the push length exceeds 0.2; a push of
            // (0.15, 0.15) has length 0.212 and qualifies.
            if (safe && Math.hypot(a.pushX, a.pushZ) > 0.2) contact = wallContact(d, p, a);
            // Landing on a block this player placed overrides any wall contact.
            if (landing && own(d, p, BlockPos.m_274561_(p.m_20185_(), p.m_20186_() - 0.06, p.m_20189_())))
                contact = WorldEntryPolicy.Contact.OWN_FLOOR_LANDING;
            // Entry also needs a loaded session, room, and at least one safe anchor, since
            // prepareVisit takes its return point from them.
            if (t.policy.tick(normal, safe, contact, RANDOM::nextDouble) && s.session != null
                    && s.visitors.size() + s.falls.size() < MAX_VISITORS && !t.safe.isEmpty()) {
                if (t.policy.trigger() == WorldEntryPolicy.Contact.FLOOR_FALL) {
                    // The visit, including the return point, is fixed now so a logout during the
                    // fall still resumes it.
                    prepareVisit(p, t);
                    s.falls.put(id, new Falling(new Anchor(p.m_284548_(), p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            p.m_146908_(), p.m_146909_(), t.tick), s.tick, p.f_19794_));
                    EntryNetwork.send(p, new EntryNetwork.Falling(true));
                } else enter(p, s, t, false, t.policy.trigger());
            }
            if (landing) t.airTop = Double.NaN;
        }
        // Visitors are copied because exit() removes from the map. Ready visitors the session lets
        // out are sent home at most once per 100 ticks; all others get a snapshot tagged with
        // their token.
        if (s.session != null) {
            s.session.tick();
            for (Visitor v : List.copyOf(s.visitors.values())) if (v.ready) {
                ServerPlayer p = server.m_6846_().m_11259_(v.player); if (p == null) continue;
                if (s.session.canExit(v.player)) {
                    Tracker tracker = d.tracker(v.player);
                    if (s.tick >= tracker.retryRestoreAt) {
                        tracker.retryRestoreAt = s.tick + 100L;
                        exit(p, s, v, true, "");
                    }
                } else EntryNetwork.send(p, new EntryNetwork.Snapshot(v.token, s.tick, s.session.snapshot(v.player)));
            }
        }
        // The data changes only when the session's bird time differs, so saves are not marked
        // needlessly.
        if (s.session != null && d.floorBirdElapsed != s.session.birdElapsed()) {
            d.floorBirdElapsed = s.session.birdElapsed(); d.m_77762_();
        }
        // Every 100 ticks each ready visitor's engine state is written into their visit, so a
        // resume uses state at most 100 ticks old.
        if (s.tick % 20 == 0) d.m_77762_();
        if (s.tick % 100 == 0 && s.session != null) for (Visitor v : s.visitors.values()) if (v.ready) {
            Tracker t = d.tracker(v.player); if (t.visit != null) t.visit.m_128382_("engine", s.session.savePlayer(v.player));
        }
    }

    private static WorldEntryPolicy.Contact wallContact(Data d, ServerPlayer p, Activity activity) {
        return wallContact(d, p.m_284548_(), p.m_20148_(), p.m_20191_(),
                CollisionContext.m_82750_(p), activity.pushX, activity.pushZ);
    }

    /**
     * Gathers collision boxes in the body area widened horizontally by REACH plus a one-block
     * margin, each tagged with whether this player placed the block. Beyond 256 positions or 1024
     * boxes it gives up with no contact, which bounds the cost per tick.
     */
    private static WorldEntryPolicy.Contact wallContact(Data d, ServerLevel level, UUID owner, AABB body,
            CollisionContext context, double pushX, double pushZ) {
        AABB area = body.m_82377_(WorldEntryContact.REACH, 0.0, WorldEntryContact.REACH);
        List<WorldEntryContact.Surface> surfaces = new ArrayList<>();
        int visited = 0;
        for (BlockPos pos : BlockPos.m_121976_((int) Math.floor(area.f_82288_) - 1, (int) Math.floor(area.f_82289_) - 1,
                (int) Math.floor(area.f_82290_) - 1, (int) Math.floor(area.f_82291_) + 1, (int) Math.floor(area.f_82292_) + 1,
                (int) Math.floor(area.f_82293_) + 1)) {
            if (++visited > 256) return WorldEntryPolicy.Contact.NONE;
            VoxelShape shape = level.m_8055_(pos).m_60742_(level, pos, context);
            if (shape.m_83281_()) continue;
            boolean owned = own(d, level, owner, pos);
            for (AABB local : shape.m_83299_()) {
                if (surfaces.size() >= 1024) return WorldEntryPolicy.Contact.NONE;
                AABB box = local.m_82338_(pos);
                surfaces.add(new WorldEntryContact.Surface(contactBox(box), owned));
            }
        }
        return WorldEntryContact.classify(contactBox(body), pushX, pushZ, surfaces);
    }

    private static WorldEntryContact.Box contactBox(AABB b) {
        return new WorldEntryContact.Box(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
    }

    private static boolean own(Data d, ServerPlayer p, BlockPos pos) {
        return own(d, p.m_284548_(), p.m_20148_(), pos);
    }

    /**
     * Records are checked lazily: a stored placement whose block id no longer matches or has no
     * collision is deleted here. Only the placing player owns it.
     */
    private static boolean own(Data d, ServerLevel level, UUID owner, BlockPos pos) {
        Location key = key(level, pos);
        Placement saved = d.placed.get(key);
        if (saved == null) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        // A placement whose block has changed or lost its collision is stale and dropped.
        if (!saved.block.equals(blockId(state)) || state.m_60812_(level, pos).m_83281_()) {
            d.placed.remove(key);
            d.m_77762_();
            return false;
        }
        return saved.owner.equals(owner);
    }

    /**
     * Precondition: the safe anchor queue is non-empty. The return point is the newest anchor at
     * least 40 tracker ticks old, else the newest: with anchors at 100..250 and tick 260, anchors
     * up to 220 qualify and 220 is picked. Vitals are stored so pin() can hold them and exit() can
     * restore invulnerability.
     */
    private static void prepareVisit(ServerPlayer p, Tracker t) {
        Data d = data(p.f_8924_); Anchor a = t.safe.peekLast();
        for (Anchor candidate : t.safe) if (candidate.tick <= t.tick - 40) a = candidate;
        CompoundTag v = new CompoundTag(); v.m_128359_("dimension", a.level.m_46472_().m_135782_().toString());
        v.m_128347_("x", a.x); v.m_128347_("y", a.y); v.m_128347_("z", a.z);
        v.m_128350_("yaw", a.yaw); v.m_128350_("pitch", a.pitch); v.m_128379_("invulnerable", p.m_20147_());
        v.m_128350_("health", p.m_21223_()); v.m_128405_("food", p.m_36324_().m_38702_());
        v.m_128350_("saturation", p.m_36324_().m_38722_());
        v.m_128405_("cell", d.nextCell++); t.visit = v; d.m_77762_();
    }

    /**
     * resume means the visit already exists; resumeEngine is true only when saved engine bytes
     * exist. The cinema flag is written into the visit once playback starts, so a resume can see
     * that it already began. Resetting the retry timers lets the first later exit try run at once.
     */
    private static void enter(ServerPlayer p, Service s, Tracker t, boolean resume, WorldEntryPolicy.Contact cause) {
        ServerLevel holding = p.f_8924_.m_129880_(HOLDING); if (holding == null) return;
        Data d = data(p.f_8924_); s.auditFloorUntil.remove(p.m_20148_());
        if (!resume) prepareVisit(p, t);
        boolean resumeEngine = resume && t.visit.m_128463_("engine").length > 0; t.resumeWaitStarted = -1L; t.retryRestoreAt = 0L;
        boolean playCinema = ArrivalPlaybackPolicy.shouldStart(resumeEngine, t.visit.m_128471_("cinema_started"), cause);
        if (playCinema) t.visit.m_128379_("cinema_started", true);
        int cell = t.visit.m_128451_("cell"); Visitor visitor = new Visitor(p.m_20148_(), cell, resumeEngine, s.tick);
        // The cell is built on every entry, including resumes, before the player is moved into it.
        s.visitors.put(p.m_20148_(), visitor); buildCell(holding, cell); p.m_20331_(true); p.m_8127_();
        p.m_8999_(holding, cellX(cell), 64, cellZ(cell), 0, 0); p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0; d.m_77762_();
        EntryNetwork.send(p, new EntryNetwork.Enter(visitor.token, s.map.directory.getFileName().toString(), cause.name(),
                resumeEngine, playCinema));
    }

    // Each visit gets its own 8-block cell in a grid 1024 cells wide in the holding dimension.
    private static double cellX(int cell) { return (cell % 1024) * 8 + .5; }
    /**
     * Cell 2050 lies at x = (2050 % 1024)·8 + 0.5 = 16.5 and z = (2050 / 1024)·8 + 0.5 = 16.5, the
     * centre of its block column.
     */
    private static double cellZ(int cell) { return (cell / 1024) * 8 + .5; }
    /**
     * Builds a 5×5×5 box from y 63 to 67 around the cell centre: the outer layer is one block and
     * the 3×3×3 inside is the other, with the player standing at y 64. Cells 8 blocks apart keep
     * neighbouring boxes from touching.
     */
    private static void buildCell(ServerLevel level, int cell) {
        int x = (int) Math.floor(cellX(cell)), z = (int) Math.floor(cellZ(cell));
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int y = 63; y <= 67; y++)
            level.m_7731_(new BlockPos(x + dx, y, z + dz), (y == 63 || y == 67 || Math.abs(dx) == 2 || Math.abs(dz) == 2
                    ? Blocks.f_50752_ : Blocks.f_50016_).m_49966_(), 2);
    }

    /**
     * Applied every tick to visitors and pending resumes: invulnerable, motion cleared, vitals
     * held at their saved values, and teleported back if in another dimension or more than 0.2
     * blocks from the centre (squared 0.04).
     */
    private static void pin(ServerPlayer p, int cell, Tracker t) {
        p.m_20331_(true); p.f_19789_ = 0f; p.m_20256_(Vec3.f_82478_);
        if (t.visit != null) {
            p.m_21153_(t.visit.m_128457_("health")); p.m_36324_().m_38705_(t.visit.m_128451_("food"));
            p.m_36324_().m_38717_(t.visit.m_128457_("saturation"));
        }
        if (!p.m_9236_().m_46472_().equals(HOLDING) || p.m_20182_().m_82531_(cellX(cell), 64, cellZ(cell)) > .04) {
            ServerLevel level = p.f_8924_.m_129880_(HOLDING); if (level != null) p.m_8999_(level, cellX(cell), 64, cellZ(cell), 0, 0);
        }
    }

    /**
     * Returns to the saved dimension, falling back to the overworld if the id is unknown, then
     * near the saved point, then near world spawn. If no spot is found the visit is left intact
     * and the player stays inside, so callers retry later. On success the session, visitor and
     * visit are cleared and the policy gets a fresh random start.
     */
    private static void exit(ServerPlayer p, Service s, Visitor v, boolean completed, String reason) {
        Data d = data(p.f_8924_); Tracker t = d.tracker(p.m_20148_()); CompoundTag saved = t.visit;
        if (saved == null) return;
        ResourceLocation dimension = ResourceLocation.m_135820_(saved.m_128461_("dimension"));
        ServerLevel level = dimension == null ? null : p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
        if (level == null) level = p.f_8924_.m_129783_();
        double x = saved.m_128459_("x"), y = saved.m_128459_("y"), z = saved.m_128459_("z");
        Vec3 safe = findReturn(level, p, x, y, z);
        if (safe == null) {
            level = p.f_8924_.m_129783_(); BlockPos spawn = level.m_220360_();
            int floor = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.m_123341_(), spawn.m_123343_());
            safe = findReturn(level, p, spawn.m_123341_() + .5, floor, spawn.m_123343_() + .5);
        }
        if (safe == null) { p.m_213846_(Component.m_237113_("The return area is obstructed. Stay inside and try again.")); return; }
        if (s.session != null) s.session.remove(p.m_20148_()); s.visitors.remove(p.m_20148_()); t.visit = null;
        t.resumeWaitStarted = -1L; t.retryRestoreAt = 0L; t.policy.reset(RANDOM.nextDouble()); t.safe.clear(); t.airTop = Double.NaN;
        p.m_20331_(saved.m_128471_("invulnerable"));
        p.m_8999_(level, safe.f_82479_, safe.f_82480_, safe.f_82481_, saved.m_128457_("yaw"), saved.m_128457_("pitch"));
        p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0; d.m_77762_();
        EntryNetwork.send(p, new EntryNetwork.Exit(v.token, completed, reason));
        if (!reason.isBlank()) p.m_213846_(Component.m_237113_(reason));
    }

    /**
     * Searches square rings 0 to 5 around (x, z), rising up to 3 blocks at each column, for the
     * first spot where the player's box has no collision or liquid and the block just under the
     * feet has collision. Ring 1 checks its 8 edge columns; the search spans at most 11×11
     * columns. Non-finite input returns null.
     */
    private static Vec3 findReturn(ServerLevel level, ServerPlayer p, double x, double y, double z) {
        if (!Double.isFinite(x + y + z)) return null;
        for (int ring = 0; ring <= 5; ring++) for (int dx = -ring; dx <= ring; dx++) for (int dz = -ring; dz <= ring; dz++)
            for (int dy = 0; dy <= 3; dy++) {
                if (ring > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                double px = x + dx, py = y + dy, pz = z + dz;
                AABB box = p.m_20191_().m_82386_(px - p.m_20185_(), py - p.m_20186_(), pz - p.m_20189_());
                BlockPos below = BlockPos.m_274561_(px, py - .08, pz);
                if (level.m_45756_(p, box) && !level.m_46855_(box)
                        && !level.m_8055_(below).m_60812_(level, below).m_83281_()) return new Vec3(px, py, pz);
            }
        return null;
    }

    /**
     * Runtime state is dropped but the visit record is kept, so the next login resumes through the
     * pending branch in tick(). A falling player is put back at the fall anchor with physics
     * restored.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return; Service s = service(p.f_8924_);
        s.openings.remove(p.m_20148_());
        Visitor v = s.visitors.remove(p.m_20148_()); s.activity.remove(p.m_20148_()); s.queuedCommands.remove(p.m_20148_());
        Falling fall = s.falls.remove(p.m_20148_());
        if (fall != null) {
            p.f_19794_ = fall.noPhysics;
            p.m_8999_(fall.anchor.level, fall.anchor.x, fall.anchor.y, fall.anchor.z,
                    fall.anchor.yaw, fall.anchor.pitch);
        }
        if (v == null || s.session == null) return; Data d = data(p.f_8924_); Tracker t = d.tracker(p.m_20148_());
        // Engine state is saved only for a ready visitor, as only those were joined to the
        // session.
        if (t.visit != null && v.ready) t.visit.m_128382_("engine", s.session.savePlayer(p.m_20148_()));
        s.session.remove(p.m_20148_()); d.m_77762_();
    }

    /**
     * If loading is still running, its result is closed once it succeeds.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        Service s = SERVICES.remove(event.getServer()); if (s == null) return;
        if (s.session != null) s.session.close(); if (s.map != null) try { s.map.close(); } catch (Exception ignored) {}
        if (s.loading != null) s.loading.thenAccept(l -> { l.session.close(); try { l.map.close(); } catch (Exception ignored) {} });
    }

    /**
     * Reading diagnostics can create a tracker for a player that had none.
     */
    public static Map<String, Object> diagnostics(MinecraftServer server, UUID player) {
        Service s = service(server); Data d = data(server); Tracker t = d.tracker(player);
        return Map.of("placements", d.placed.size(), "active_ticks", t.policy.activeTicks(),
                "eligible_at_ticks", t.policy.eligibleAt(), "visitors", s.visitors.size(),
                "inside", t.visit != null, "map_error", s.failure);
    }

    /**
     * No opening is started for a player with a pending visit, since tick() resumes them instead.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Service s = service(p.f_8924_);
        if (data(p.f_8924_).tracker(p.m_20148_()).visit == null && p.m_6084_() && !p.m_5833_() && !p.m_20159_())
            s.openings.put(p.m_20148_(), new Opening(p, s.tick));
    }

    /**
     * remove(key, value) ends only this exact opening; if another replaced it, nothing happens and
     * no close is sent.
     */
    private static void finishOpening(ServerPlayer p, Service s, Opening o) {
        if (s.openings.remove(p.m_20148_(), o)) {
            p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0.0f;
            EntryNetwork.send(p, new EntryNetwork.Opening(o.token, false));
        }
    }

    private static boolean protectedPresentation(ServerPlayer p) {
        Service s = service(p.f_8924_);
        return s.falls.containsKey(p.m_20148_()) || s.openings.containsKey(p.m_20148_());
    }

    /**
     * Returns the command result. queue is true from the command and false from the tick retry, so
     * a retry never re-queues. load and poll together pick up a load that has already finished;
     * the safe anchors are replaced by the current position so the return point is where the
     * command ran.
     */
    private static int commandEnter(ServerPlayer p, boolean queue) {
        Service s = service(p.f_8924_); Tracker t = data(p.f_8924_).tracker(p.m_20148_());
        if (s.openings.containsKey(p.m_20148_())) {
            p.m_213846_(Component.m_237113_("Finish the opening or hold K to skip before entering."));
            return 0;
        }
        if (t.visit != null || s.visitors.containsKey(p.m_20148_()) || s.falls.containsKey(p.m_20148_())) {
            p.m_213846_(Component.m_237113_("You are already entering or inside the Backrooms.")); return 0;
        }
        if (!p.m_6084_() || p.m_5833_() || p.m_20159_() || !p.m_20096_() || p.m_20072_()
                || p.m_20077_() || p.m_150110_().f_35935_) {
            p.m_213846_(Component.m_237113_("Stand on solid ground before entering.")); return 0;
        }
        if (s.visitors.size() + s.falls.size() >= MAX_VISITORS) {
            p.m_213846_(Component.m_237113_("The Backrooms session is full.")); return 0;
        }
        s.load(p.f_8924_); s.poll();
        if (!s.failure.isEmpty()) { p.m_213846_(Component.m_237113_("Backrooms could not load: " + s.failure)); return 0; }
        if (s.session == null) {
            if (queue) s.queuedCommands.add(p.m_20148_());
            p.m_213846_(Component.m_237113_("Preparing the Backrooms. Entry will start when ready."));
            return queue ? 1 : 0;
        }
        t.safe.clear(); t.safe.add(new Anchor(p.m_284548_(), p.m_20185_(), p.m_20186_(), p.m_20189_(),
                p.m_146908_(), p.m_146909_(), t.tick));
        enter(p, s, t, false, WorldEntryPolicy.Contact.COMMAND); return 1;
    }

    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        // Requires permission level 2. exit reports 0 when the player is still a visitor
        // afterwards, as happens when no return spot was found.
        event.getDispatcher().register(Commands.m_82127_("backrooms").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("enter").executes(c -> commandEnter(c.getSource().m_81375_(), true)))
                .then(Commands.m_82127_("exit").executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_(); Service s = service(p.f_8924_);
                    Visitor v = s.visitors.get(p.m_20148_());
                    if (v == null) { c.getSource().m_81352_(Component.m_237113_("You are not inside the Backrooms.")); return 0; }
                    exit(p, s, v, true, ""); return s.visitors.containsKey(p.m_20148_()) ? 0 : 1;
                })));
    }
}
