package com.evtenia.backrooms.engine.imported;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapGeometryStreamerTest {
    /**
     * Group 0 is ready and not yet taken; group 1 cannot fit beside it even with group 2 evicted, group 2 can. The
     * worker keeps group 2 ready and waits, rather than evicting and reading it again without end.
     */
    @Test
    void aNearGroupThatCannotFitLeavesTheFartherGroupReady(@TempDir Path directory) throws Exception {
        int[][] counts = {{4, 6}, {16, 24}, {4, 6}};
        ByteBuffer file = ByteBuffer.allocate(16 + 3 * 40 + 152 + 608 + 152).order(ByteOrder.LITTLE_ENDIAN);
        file.putInt(0x534D4252).putInt(1).putInt(3).putInt(32);
        // Vertices, indices and bounds all zero: each group is degenerate triangles at the origin.
        for (int id = 0; id < 3; id++)
            file.putInt(id).putInt(0).putInt(counts[id][0]).putInt(counts[id][1]).position(file.position() + 24 + 32 * counts[id][0] + 4 * counts[id][1]);
        Path mesh = Files.write(directory.resolve("map.rbmesh"), file.array());
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try (IndexedMapGeometry geometry = new IndexedMapGeometry(mesh, 0);
             MapGeometryStreamer streamer = new MapGeometryStreamer(geometry, 700)) {
            Thread worker = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> !before.contains(t) && t.getName().equals("Backrooms map geometry")).findFirst().orElseThrow();
            streamer.request(new int[] {0, 1, 2}, 3);
            for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end
                    && !(streamer.readyBytes() == 304 && worker.getState() == Thread.State.WAITING); ) Thread.sleep(1);
            assertEquals(304, streamer.readyBytes());
            assertEquals(Thread.State.WAITING, worker.getState());
        }
    }
}
