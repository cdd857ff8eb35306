/*
 * Drives the client side of a server-led entry flow. receive handles each EntryNetwork message
 * from the server, tick runs at the end of every client tick, and the public static methods are
 * called with a Journey by the engine screen. A Journey is created only when an Enter message
 * arrives and is kept in the static active field. Every method that takes a Journey first checks
 * that it is still the active one, so calls from a stale screen do nothing. Snapshots are queued
 * in receive and consumed in updateProxy, which also sends Input packets once the journey has sent
 * Ready.
 */
package com.evtenia.backrooms.client;

import com.evtenia.backrooms.engine.Simulation;
import com.evtenia.backrooms.engine.net.SharedSessionSnapshot;
import com.evtenia.backrooms.network.EntryNetwork;

import java.util.ArrayDeque;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid="backrooms", value=Dist.CLIENT)
public final class WorldEntryBridge {
    /**
     * Journey on screen, or null. An Enter replaces it; an Exit, quitToTitle, or a tick where
     * client.m_91403_() is null clears it.
     */
    private static Journey active;
    /**
     * Counts client ticks so that an Activity packet goes out only every tenth tick.
     */
    private static int activityTicks;
    /**
     * Audit overrides, stored only while the backrooms.multiplayerAudit system property is true.
     * auditYaw starts as NaN, so updateProxy leaves the proxy's look alone until auditLook has
     * stored a value.
     */
    private static Simulation.Input auditInput;
    private static double auditYaw = Double.NaN, auditPitch;
    /**
     * fallNoPhysics holds the player's f_19794_ value from before a fall, so it can be put back
     * when the fall ends or an Enter arrives.
     */
    private static boolean auditExit, falling, fallNoPhysics;
    /**
     * opening is the token of the opening now in force. pendingOpening holds the same token until
     * tick shows a WorldOpeningScreen for it.
     */
    private static UUID opening, pendingOpening;

    /**
     * Per-entry client state. Ready is sent only once both sceneReady and cinemaReady are true.
     * cinemaReady starts true when no cinematic plays, so a matching scene alone is enough.
     */
    public static final class Journey {
        private final UUID token;
        private final String hash, cause;
        private final boolean resume, playCinematic;
        private boolean sceneReady, cinemaReady, readySent, hasSnapshot,
                sprintTap, flashlight;
        /**
         * lastServerTick starts at -1 so that a first snapshot at tick 0 is accepted. Input
         * packets are numbered from 1 upward.
         */
        private long lastServerTick = -1L, sequence;
        private double inputClock;
        private final ArrayDeque<EntryNetwork.Snapshot> pending = new ArrayDeque<>();
        private SharedSessionSnapshot state;
        private Journey(EntryNetwork.Enter enter) {
            token = enter.token();
            hash = enter.mapHash();
            cause = enter.cause();
            resume = enter.resume();
            playCinematic = enter.playCinematic();
            cinemaReady = !playCinematic;
        }
        public String cause() { return cause; }
        public boolean resumed() { return resume; }
        public boolean playCinematic() { return playCinematic; }
        public boolean ready() { return readySent; }
        public SharedSessionSnapshot snapshot() { return state; }
    }

    @Mod.EventBusSubscriber(modid="backrooms", value=Dist.CLIENT,
            bus=Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
            // Installs receive as the handler for server messages, through the setup event's work
            // queue.
            event.enqueueWork(() -> EntryNetwork.clientReceiver(WorldEntryBridge::receive));
        }
    }

    private static void receive(EntryNetwork.ServerMessage message) {
        var client = Minecraft.m_91087_();
        if (message instanceof EntryNetwork.Opening o) {
            // An active Opening writes its token into both fields, and tick opens the screen
            // later. An inactive one clears them only if its token matches; tokens for any other
            // opening are ignored.
            if (o.active()) { opening = o.token(); pendingOpening = o.token(); KeyMapping.m_90847_(); }
            else if (o.token().equals(opening)) {
                pendingOpening = null; opening = null;
                if (client.f_91080_ instanceof WorldOpeningScreen) {
                    client.m_91152_(null);
                    KeyMapping.m_90847_(); client.f_91067_.m_91601_();
                }
            }
        } else if (message instanceof EntryNetwork.Falling f) {
            if (client.f_91074_ != null) {
                // The flag is saved only on the transition into a fall, so repeated active
                // messages can't overwrite the saved value with the forced true.
                if (f.active() && !falling) fallNoPhysics = client.f_91074_.f_19794_;
                // Forced true while falling; afterwards the saved value returns. For example,
                // saved false gives true during the fall and false after it.
                client.f_91074_.f_19794_ = f.active() || fallNoPhysics;
            }
            falling = f.active(); KeyMapping.m_90847_();
        }
        else if (message instanceof EntryNetwork.Enter e) {
            // An Enter can arrive mid-fall, so the value from before the fall is restored before
            // the journey starts.
            if (falling && client.f_91074_ != null) client.f_91074_.f_19794_ = fallNoPhysics;
            falling = false;
            active = new Journey(e); auditExit = false;
            KeyMapping.m_90847_();
            if (client.f_91074_ != null) client.f_91074_.m_6858_(false);
            client.m_91152_(EngineScreen.fromWorld(active));
        } else if (message instanceof EntryNetwork.Snapshot s) {
            // Accepts only the active token with strictly rising server ticks. With lastServerTick
            // 40, a late tick 39 or a repeated 40 is dropped.
            if (active != null && active.token.equals(s.token())
                    && s.serverTick() > active.lastServerTick) {
                active.lastServerTick = s.serverTick();
                // Caps the queue at 32 snapshots by discarding the oldest.
                if (active.pending.size() >= 32) active.pending.removeFirst();
                active.pending.addLast(s);
            }
        } else if (message instanceof EntryNetwork.Exit x) {
            if (active == null || !active.token.equals(x.token())) return;
            // Records whether the server reported completion; auditExitApproved reads this value.
            auditExit = x.completed();
            active = null; KeyMapping.m_90847_();
            client.m_91152_(null); client.f_91067_.m_91601_();
        }
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var client = Minecraft.m_91087_();
        // Clears all session state when m_91403_ returns null, so no opening, fall or journey
        // outlives it.
        if (client.m_91403_() == null) {
            active = null; pendingOpening = null; opening = null;
            falling = false; activityTicks = 0; return;
        }
        if (client.f_91074_ == null || client.f_91073_ == null) return;
        // Shown only while no journey is active and f_91080_ and m_91265_ are both null; otherwise
        // the token waits for a later tick. Clearing pendingOpening makes the screen open once.
        if (pendingOpening != null && active == null && client.f_91080_ == null
                && client.m_91265_() == null) {
            UUID token = pendingOpening;
            pendingOpening = null;
            client.m_91152_(new WorldOpeningScreen(token));
        }
        // Keep the player still while the opening plays.
        if (opening != null) {
            KeyMapping.m_90847_();
            client.f_91074_.m_6858_(false);
            client.f_91074_.m_20256_(Vec3.f_82478_);
        }
        if (falling) {
            client.f_91074_.f_19794_ = true;
            client.f_91074_.m_20256_(Vec3.f_82478_);
            // Returning here means no Activity is sent while falling.
            KeyMapping.m_90847_(); return;
        }
        // The counter runs 1 to 9 and returns, sends on 10, then restarts from 0.
        if (++activityTicks < 10) return; activityTicks = 0;
        // This local shadows the field, hence the qualified WorldEntryBridge.active.
        boolean active = opening == null
                && WorldEntryBridge.active == null && client.f_91080_ == null
                && client.m_91265_() == null && client.m_91302_()
                && !client.m_91104_();
        // Rotates the pair (f, s) by the yaw. Yaw 0 gives (s, f); 90 degrees gives (-f, s).
        double yaw = Math.toRadians(client.f_91074_.m_146908_());
        double f = client.f_91074_.f_108618_.f_108567_, s = client.f_91074_.f_108618_.f_108566_;
        EntryNetwork.send(new EntryNetwork.Activity(active,
                (float)(-Math.sin(yaw) * f + Math.cos(yaw) * s),
                (float)(Math.cos(yaw) * f + Math.sin(yaw) * s)));
    }

    static void openingFinished(UUID token) {
        // Sends only if this opening is still current and m_91403_ is non-null, so a screen closed
        // after the server ended the opening sends nothing.
        if (token.equals(opening) && Minecraft.m_91087_().m_91403_() != null)
            EntryNetwork.send(new EntryNetwork.OpeningFinished(token));
    }

    public static void sceneReady(Journey journey, String hash) {
        if (journey != active) return;
        // On a hash mismatch, a failed Ready carrying the client's hash is sent and sceneReady
        // stays false.
        if (!journey.hash.equals(hash)) {
            EntryNetwork.send(new EntryNetwork.Ready(journey.token, false, hash)); return;
        }
        journey.sceneReady = true; sendReady(journey);
    }
    public static void cinemaFinished(Journey journey) {
        if (journey != active) return;
        journey.cinemaReady = true; sendReady(journey);
    }
    private static void sendReady(Journey journey) {
        // readySent makes the successful Ready go out once, whichever trigger completes the pair
        // last.
        if (journey.sceneReady && journey.cinemaReady && !journey.readySent) {
            journey.readySent = true;
            EntryNetwork.send(new EntryNetwork.Ready(journey.token, true, journey.hash));
        }
    }

    /**
     * Applies each queued snapshot in arrival order for the local player's UUID and keeps the last
     * one as journey.state. The first snapshot seeds journey.flashlight from the proxy. After
     * that, the journey's value is written back on every call, so the local toggle wins. A decode
     * or apply failure quits to the title screen.
     */
    public static void updateProxy(Journey journey, Simulation proxy,
            Simulation.Input movement, double dt) {
        if (journey != active) return;
        if (Boolean.getBoolean("backrooms.multiplayerAudit") && auditInput != null) movement = auditInput;
        while (!journey.pending.isEmpty()) {
            try {
                var next = SharedSessionSnapshot.decode(journey.pending.removeFirst().state());
                next.apply(proxy, Minecraft.m_91087_().f_91074_.m_20148_());
                journey.state = next;
                if (!journey.hasSnapshot) journey.flashlight = proxy.flashlight;
                journey.hasSnapshot = true;
            } catch (Exception error) {
                System.err.println("[Backrooms] Invalid shared snapshot: " + error);
                quitToTitle(journey, proxy); return;
            }
        }
        if (journey.hasSnapshot) proxy.updateRemotePresentation(dt);
        proxy.flashlight = journey.flashlight;
        // No input is sent until Ready went out and at least one snapshot arrived.
        if (!journey.readySent || !journey.hasSnapshot) return;
        if (Boolean.getBoolean("backrooms.multiplayerAudit") && Double.isFinite(auditYaw)) {
            proxy.yaw = auditYaw; proxy.pitch = auditPitch;
        }
        journey.inputClock += dt;
        // Sends at most one packet per 0.05 s and keeps the remainder. For example, 0.03 + 0.035 =
        // 0.065 sends once and leaves 0.015. A long frame still sends a single packet.
        if (journey.inputClock < 0.050) return;
        journey.inputClock %= 0.050;
        // Button bits are 1 jump, 2 sprint, 4 crouch, 8 flashlight and 16 sprint tap; jump with
        // the flashlight on gives 9.
        int buttons = (movement.jump() ? 1 : 0) | (movement.sprint() ? 2 : 0)
                | (movement.crouch() ? 4 : 0)
                | (journey.flashlight ? 8 : 0) | (journey.sprintTap ? 16 : 0);
        // A tap is reported in exactly one packet.
        journey.sprintTap = false;
        EntryNetwork.send(new EntryNetwork.Input(journey.token, ++journey.sequence,
                (float)movement.forward(), (float)movement.strafe(),
                buttons, proxy.yaw, proxy.pitch));
    }

    public static boolean tryPhysicalExit(Journey journey, Simulation proxy) {
        if (journey != active) return false;
        EntryNetwork.send(new EntryNetwork.Interact(journey.token));
        return true;
    }

    public static void returnToWorld(Journey journey) {
        if (journey == active) EntryNetwork.send(new EntryNetwork.ExitRequest(journey.token));
    }
    public static void cancelEntry(Journey journey) {
        // Declining is only possible before a successful Ready has gone out.
        if (journey == active && !journey.readySent)
            EntryNetwork.send(new EntryNetwork.Ready(journey.token, false, journey.hash));
    }
    public static void respawn(Journey journey) {
        if (journey == active) EntryNetwork.send(new EntryNetwork.Respawn(journey.token));
    }
    public static void sprintTap(Journey journey) { if (journey == active) journey.sprintTap = true; }
    public static void flashlight(Journey journey, boolean on) { if (journey == active) journey.flashlight = on; }
    static void auditControls(Simulation.Input movement) {
        // These hooks store values only when backrooms.multiplayerAudit is set; auditLook also
        // skips a non-finite pitch.
        if (Boolean.getBoolean("backrooms.multiplayerAudit")) auditInput = movement;
    }
    static void auditLook(double yaw, double pitch) {
        if (Boolean.getBoolean("backrooms.multiplayerAudit") && Double.isFinite(pitch)) {
            auditYaw = yaw; auditPitch = pitch;
        }
    }
    static boolean auditExitApproved() {
        return Boolean.getBoolean("backrooms.multiplayerAudit") && auditExit;
    }
    public static void restoreEnginePose(Journey journey, Simulation proxy) {}
    public static void quitToTitle(Journey journey, Simulation proxy) {
        if (journey != active) return;
        // The journey is cleared first, so any later call with it returns early.
        var client = Minecraft.m_91087_(); active = null; KeyMapping.m_90847_();
        if (client.f_91073_ != null) client.f_91073_.m_7462_();
        client.m_91320_(new TitleScreen());
    }
    private WorldEntryBridge() {}
}
