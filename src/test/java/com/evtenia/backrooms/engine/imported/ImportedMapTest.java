package com.evtenia.backrooms.engine.imported;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportedMapTest {
    /** A map file with broken JSON or a member of the wrong type fails the open as an IOException, as callers expect. */
    @Test
    void aMalformedMapFileFailsAsAnIOException(@TempDir Path game) throws IOException {
        Path map = BundledMapResources.install(game, false);
        ImportedMap.openReview(map, 1 << 20).close();
        Path visuals = map.resolve("visuals.json"), gameplay = map.resolve("gameplay.json");
        String intact = Files.readString(visuals);
        Files.writeString(visuals, intact.substring(0, intact.length() / 2));
        assertThrows(IOException.class, () -> ImportedMap.openReview(map, 1 << 20));
        Files.writeString(visuals, intact);
        Files.writeString(gameplay, Files.readString(gameplay).replace("\"clark\":{", "\"clark\":[{").replace("},\"props\"", "}],\"props\""));
        assertThrows(IOException.class, () -> ImportedMap.openReview(map, 1 << 20));
    }
}
