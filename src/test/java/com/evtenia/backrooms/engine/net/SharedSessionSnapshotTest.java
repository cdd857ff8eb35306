/*
 * Checks the shared multiplayer session from the server's bytes to a client-side Simulation. Two
 * players join, one walks, and the snapshot taken for that player must decode, re-encode to the
 * same bytes and set a proxy Simulation to the server's body pose and actor state. A second
 * snapshot must blend in from the proxy's previous pose rather than jump. A player saved from one
 * session must restore into a new one. Malformed or oversized snapshot bytes must make decode
 * throw IOException.
 */
package com.evtenia.backrooms.engine.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.backrooms.engine.Simulation;
import com.evtenia.backrooms.engine.World;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SharedSessionSnapshotTest {
    /**
     * Two fixed ids join every session; any other id, such as (3, 3) below, is unknown to it.
     */
    private static final UUID A = new UUID(1, 1), B = new UUID(2, 2);

    /**
     * Each test starts from this state: a fresh World with both players joined.
     */
    private static SharedSimulationSession session() {
        var session = new SharedSimulationSession(new World());
        session.join(A);
        session.join(B);
        return session;
    }

    private static void walk(SharedSimulationSession session, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Each input is stamped for the tick after the server's current one, and only A moves;
            // the 0.4 argument is the yaw the proxy is later checked against.
            session.acceptInput(A, session.serverTick() + 1, 1, 0, 0, 0.4, 0);
            session.tick();
        }
    }

    @Test
    void serverSnapshotDrivesTheClientProxy() throws IOException {
        var session = session();
        walk(session, 60);
        byte[] bytes = session.snapshot(A);
        var snapshot = SharedSessionSnapshot.decode(bytes);
        // Re-encoding the decoded snapshot must give the very same bytes, so no field is lost or
        // reordered in the round trip.
        assertArrayEquals(bytes, snapshot.encode());
        assertEquals(2, snapshot.players().size());
        assertNull(snapshot.player(new UUID(3, 3)));

        Simulation proxy = new Simulation(new World());
        // With A as the local player, the proxy takes A's body pose and the shared actor state,
        // and it reports externalAuthority.
        snapshot.apply(proxy, A);
        Simulation body = session.body(A), actors = session.actorAuthority();
        assertTrue(proxy.externalAuthority());
        assertEquals(body.x, proxy.x, 1e-9);
        assertEquals(body.z, proxy.z, 1e-9);
        assertEquals(0.4, proxy.yaw, 1e-9);
        // Clark has left its spawn on patrol, so the proxy's copy is the server's.
        assertTrue(Math.abs(actors.clarkZ - Simulation.CLARK_SPAWN_Z) > 0.5);
        assertEquals(actors.clarkX, proxy.clarkX, 1e-9);
        assertEquals(actors.clarkZ, proxy.clarkZ, 1e-9);
        assertEquals(actors.clarkLookYaw(), proxy.clarkLookYaw(), 1e-9);
        assertEquals(actors.time, proxy.time, 1e-9);
        for (int i = 0; i < actors.stillLives.size(); i++)
            assertEquals(actors.stillLives.get(i).x, proxy.stillLives.get(i).x, 1e-9);

        // A later snapshot starts at the previous pose and reaches its own once fully blended.
        double before = proxy.x;
        walk(session, 4);
        SharedSessionSnapshot.decode(session.snapshot(A)).apply(proxy, A);
        assertEquals(before, proxy.x, 1e-9);
        proxy.updateRemotePresentation(0.1);
        assertEquals(body.x, proxy.x, 1e-9);
        // Without real movement between the two snapshots, the blend checks above would pass even
        // if no blending took place.
        assertTrue(Math.abs(body.x - before) > 1e-3);
        assertEquals(actors.clarkZ, proxy.clarkZ, 1e-9);
    }

    @Test
    void savedPlayerRestoresInANewSession() {
        var session = session();
        walk(session, 10);
        // Health is changed on the server body just before saving, so the restored value can only
        // have come through the saved bytes.
        session.body(A).health = 40;
        byte[] saved = session.savePlayer(A);
        // One saved player must fit in 1024 bytes.
        assertTrue(saved.length <= 1024);

        var restored = new SharedSimulationSession(new World());
        restored.join(A, saved);
        var p = restored.player(A);
        assertEquals(40, p.health(), 1e-9);
        // The restored position is the body's shared checkpoint, not the spot where the walk left
        // A; only x and z are compared.
        double[] checkpoint = session.body(A).sharedCheckpointPosition();
        assertEquals(checkpoint[0], p.x(), 1e-9);
        assertEquals(checkpoint[2], p.z(), 1e-9);
    }

    @Test
    void decodeRefusesCorruptSnapshots() {
        byte[] bytes = session().snapshot(A);
        // One trailing extra byte and one missing last byte are both refused, so decode needs the
        // exact length.
        assertThrows(IOException.class, () -> SharedSessionSnapshot.decode(Arrays.copyOf(bytes, bytes.length + 1)));
        assertThrows(IOException.class, () -> SharedSessionSnapshot.decode(Arrays.copyOf(bytes, bytes.length - 1)));
        byte[] nan = bytes.clone();
        // The 8 bytes at offset 8 become NaN, which decode must reject rather than pass on.
        ByteBuffer.wrap(nan).putDouble(8, Double.NaN);
        assertThrows(IOException.class, () -> SharedSessionSnapshot.decode(nan));
        byte[] crowd = bytes.clone();
        // An int one above MAX_PLAYERS written at offset 16 must also be rejected.
        ByteBuffer.wrap(crowd).putInt(16, SharedSimulationSession.MAX_PLAYERS + 1);
        assertThrows(IOException.class, () -> SharedSessionSnapshot.decode(crowd));
        // A zeroed buffer one byte over 128 KiB (128 * 1024 + 1 bytes) is rejected as well.
        assertThrows(IOException.class, () -> SharedSessionSnapshot.decode(new byte[128 * 1024 + 1]));
    }
}
