package com.evtenia.backrooms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.backrooms.Backrooms;
import com.evtenia.backrooms.client.WorldOpeningScreen;
import com.evtenia.backrooms.engine.BackroomsExit;
import com.evtenia.backrooms.network.EntryNetwork;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.LocalConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class WorldEntryServerTest {
    private static final List<EntryNetwork.ServerMessage> RECEIVED = new CopyOnWriteArrayList<>();

    @TempDir Path game;
    private MinecraftServer server;

    @BeforeAll
    static void loadMod() {
        // As in a singleplayer world, whose server runs in the client: the client's subscribers are loaded too.
        ModLoader.load(Backrooms.class, Dist.CLIENT);
        EntryNetwork.clientReceiver(RECEIVED::add);
    }

    @BeforeEach
    void clear() { RECEIVED.clear(); }

    @AfterEach
    void stop() { if (server != null) server.stop(); }

    private MinecraftServer start() {
        server = new MinecraftServer(game.toFile(), game.resolve("world"));
        server.init();
        return server;
    }

    /** Runs server ticks, then the client's queued messages, as the two threads would. */
    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) { server.tickServer(); LocalConnection.runClientWork(); }
    }

    private <M extends EntryNetwork.ServerMessage> M last(Class<M> type) {
        for (int i = RECEIVED.size() - 1; i >= 0; i--) if (type.isInstance(RECEIVED.get(i))) return type.cast(RECEIVED.get(i));
        return null;
    }

    /** Ticks (with short pauses for the map loading in the background) until the player is sent Enter. */
    private EntryNetwork.Enter awaitEnter(int limit) throws InterruptedException {
        for (int i = 0; i < limit && last(EntryNetwork.Enter.class) == null; i++) { tick(1); Thread.sleep(2); }
        return last(EntryNetwork.Enter.class);
    }

    /** The client ends the login opening once the server has started it. */
    private void finishOpening() {
        tick(21);
        EntryNetwork.Opening opening = last(EntryNetwork.Opening.class);
        assertNotNull(opening);
        EntryNetwork.send(new EntryNetwork.OpeningFinished(opening.token()));
        tick(1);
    }

    /** The server's protection of the player holds (an attack on them is canceled). */
    private static boolean held(ServerPlayer p) {
        return p.f_8924_.call(() -> MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(p, new DamageSource("player", p), 1f)));
    }

    /** One frame of the client's loop: the work the server queued for it, a tick and a render. */
    private static void frame(Minecraft minecraft) {
        LocalConnection.runClientWork(); minecraft.tick(); minecraft.renderFrame();
    }

    @Test
    void pushingAgainstAnOwnBlockOnceEligibleEnters() throws Exception {
        UUID id = UUID.randomUUID();
        // Saved data of a player who has already played past the longest eligibility delay.
        CompoundTag tracker = new CompoundTag();
        tracker.m_128362_("id", id); tracker.m_128356_("active_ticks", 18_000); tracker.m_128405_("eligible_at", 18_000);
        ListTag players = new ListTag(); players.add(tracker);
        CompoundTag saved = new CompoundTag(); saved.m_128365_("players", players);
        WorldEntryServer.Data data = WorldEntryServer.Data.load(saved);
        data.m_77762_();
        data.m_77757_(game.resolve("world/data/backrooms_entry.dat").toFile());

        start();
        ServerPlayer p = server.joinLocal("Dev", id);
        finishOpening();
        BlockPos wall = new BlockPos(1, (int) Math.floor(p.m_20186_()), 0);
        assertTrue(server.placeBlock(p, wall, Blocks.f_50069_.m_49966_()));
        // The body, 0.6 wide, now rests against the block's west face at x = 1.
        p.m_6034_(0.7, p.m_20186_(), 0.5);
        // Each roll is 16%: push for 195 ticks, release for 5 so the next hold rolls again.
        for (int t = 0; t < 16_000 && last(EntryNetwork.Enter.class) == null; t++) {
            EntryNetwork.send(new EntryNetwork.Activity(true, t % 200 < 195 ? 1f : 0f, 0f));
            tick(1);
            Thread.sleep(1);
        }
        EntryNetwork.Enter enter = last(EntryNetwork.Enter.class);
        assertNotNull(enter);
        assertEquals("OWN_WALL", enter.cause());
        assertEquals("backrooms:holding", p.m_9236_().m_46472_().m_135782_().toString());
    }

    @Test
    void exitOutsideTheBackroomsFails() {
        start();
        ServerPlayer p = server.joinLocal("Dev", UUID.randomUUID());
        assertEquals(0, server.runCommand(p, "/backrooms exit"));
        assertEquals("You are not inside the Backrooms.", p.messages().get(0).getString());
    }

    /** Stopping the server with a visitor inside saves the visit; the next start resumes it. */
    @Test
    void aVisitSavedAtShutdownResumesOnTheNextStart() throws Exception {
        UUID id = UUID.randomUUID();
        start();
        ServerPlayer p = server.joinLocal("Dev", id);
        finishOpening();
        assertEquals(1, server.runCommand(p, "/backrooms enter"));
        EntryNetwork.Enter first = awaitEnter(3000);
        assertNotNull(first);
        EntryNetwork.send(new EntryNetwork.Ready(first.token(), true, first.mapHash()));
        tick(2);
        server.stop();
        assertTrue(new File(game.toFile(), "world/data/backrooms_entry.dat").isFile());

        RECEIVED.clear();
        start();
        ServerPlayer again = server.joinLocal("Dev", id);
        EntryNetwork.Enter resumed = awaitEnter(3000);
        assertNotNull(resumed);
        assertTrue(resumed.resume());
        assertEquals("backrooms:holding", again.m_9236_().m_46472_().m_135782_().toString());
    }

    /** A visitor who walks across the exit lane is sent Exit and put back where they entered from. */
    @Test
    void walkingAcrossTheExitLaneReturnsThePlayerToTheSavedSpot() throws Exception {
        start();
        ServerPlayer p = server.joinLocal("Dev", UUID.randomUUID());
        finishOpening();
        double x = p.m_20185_(), y = p.m_20186_(), z = p.m_20189_();
        assertEquals(1, server.runCommand(p, "/backrooms enter"));
        EntryNetwork.Enter enter = awaitEnter(3000);
        EntryNetwork.send(new EntryNetwork.Ready(enter.token(), true, enter.mapHash()));
        tick(1);
        // Straight from the bundled map's spawn over its open floor, through the middle of the lane.
        double yaw = Math.atan2((BackroomsExit.MIN_X + BackroomsExit.MAX_X) / 2 + 3.374727172851563, 3.6030891418457034 - BackroomsExit.CROSS_Z);
        for (int n = 1; n < 3000 && last(EntryNetwork.Exit.class) == null; n++) {
            EntryNetwork.send(new EntryNetwork.Input(enter.token(), n, 1f, 0f, 0, yaw, 0));
            tick(1);
        }
        EntryNetwork.Exit exit = last(EntryNetwork.Exit.class);
        assertNotNull(exit);
        assertTrue(exit.completed());
        assertEquals("minecraft:overworld", p.m_9236_().m_46472_().m_135782_().toString());
        assertEquals(x, p.m_20185_(), 1e-9); assertEquals(y, p.m_20186_(), 1e-9); assertEquals(z, p.m_20189_(), 1e-9);
    }

    @Test
    void aVisitorCannotBeHurtOrDropItems() throws Exception {
        start();
        ServerPlayer p = server.joinLocal("Dev", UUID.randomUUID());
        finishOpening();
        DamageSource hit = new DamageSource("player", p);
        assertFalse(MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(p, hit, 1f)));
        assertEquals(1, server.runCommand(p, "/backrooms enter"));
        EntryNetwork.Enter enter = awaitEnter(3000);
        EntryNetwork.send(new EntryNetwork.Ready(enter.token(), true, enter.mapHash()));
        tick(2);
        assertTrue(MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(p, hit, 1f)));
        ItemStack tossed = new ItemStack(new Item(new ResourceLocation("minecraft", "stone")), 1);
        assertTrue(MinecraftForge.EVENT_BUS.post(new ItemTossEvent(new ItemEntity(p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), tossed), p)));
        assertEquals(1, p.m_150109_().m_8020_(0).m_41613_());
    }

    /**
     * Needs a display (xvfb-run -a). A player who logs in to a singleplayer world is held while the client plays the
     * opening; holding K (pressed on the X display) skips it, and the server lets the player go.
     */
    @Test
    void holdingKSkipsTheLoginOpeningAndTheServerReleasesThePlayer() throws Exception {
        Minecraft minecraft = Minecraft.create(game.toFile(), 320, 180);
        ModLoader.clientSetup();
        Robot keyboard = new Robot();
        try {
            minecraft.startSingleplayer();
            ServerPlayer p = LocalConnection.player();
            for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end && !(minecraft.f_91080_ instanceof WorldOpeningScreen); ) frame(minecraft);
            assertTrue(minecraft.f_91080_ instanceof WorldOpeningScreen);
            assertTrue(held(p));
            GLFW.glfwFocusWindow(minecraft.m_91268_().m_85439_());
            keyboard.keyPress(KeyEvent.VK_K);
            // The skip takes K held for CinematicSkipHold.SECONDS of frames.
            for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end && minecraft.f_91080_ != null; ) frame(minecraft);
            assertNull(minecraft.f_91080_);
            assertFalse(held(p));
        } finally {
            keyboard.keyRelease(KeyEvent.VK_K);
            minecraft.close();
            EntryNetwork.clientReceiver(RECEIVED::add);
        }
    }
}
