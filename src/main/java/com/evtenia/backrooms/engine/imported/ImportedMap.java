/*
 * Opens an exported map directory whose parts are bound together by one SHA-256 of map.rbmesh. The
 * manifest, collision, visuals and any additions must all carry that hash, and gameplay, when
 * present, is loaded against it. The open indexed geometry is owned here and released by close().
 * Worlds are built on the merged collision only after a spawn height is found and its player box
 * is checked clear.
 */
package com.evtenia.backrooms.engine.imported;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evtenia.backrooms.engine.World;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class ImportedMap implements AutoCloseable {
    public final IndexedMapGeometry geometry;
    public final ImportedCollision collision;
    /**
     * Lowercase hex SHA-256 of map.rbmesh, the value every other part is matched against.
     */
    public final String geometryHash;
    public final ImportedVisuals visuals;
    public final ImportedGameplay gameplay;
    public final ImportedMapAdditions additions;
    public final Path directory;
    private ImportedMap(IndexedMapGeometry geometry, ImportedCollision collision, String hash, ImportedVisuals visuals,
                        ImportedGameplay gameplay, ImportedMapAdditions additions, Path directory) {
        this.geometry = geometry; this.collision = collision; geometryHash = hash; this.visuals = visuals;
        this.gameplay = gameplay; this.additions = additions; this.directory = directory;
    }

    /**
     * Checks run before the geometry is opened, so a bad manifest, hash or collision leaves
     * nothing to release. After that point, any IOException or runtime exception closes the
     * geometry and is rethrown.
     */
    public static ImportedMap openReview(Path directory, long cacheBytes) throws IOException {
        JsonObject manifest;
        try (Reader reader = Files.newBufferedReader(directory.resolve("manifest.json"))) {
            manifest = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (manifest.get("schema").getAsInt() != 1) throw new IOException("Unsupported map manifest");
        Path mesh = directory.resolve("map.rbmesh");
        String hash = sha256(mesh);
        if (!hash.equals(manifest.get("geometry_sha256").getAsString()))
            throw new IOException("Imported geometry hash mismatch");
        ImportedCollision collision = ImportedCollision.load(directory.resolve("collision.json"));
        if (!hash.equals(collision.geometryHash)) throw new IOException("Geometry and collision come from different exports");
        IndexedMapGeometry geometry = new IndexedMapGeometry(mesh, cacheBytes);
        try {
            // Visuals need the geometry's group count and additions need the visuals' material
            // count, so these loads must keep this order.
            ImportedVisuals visuals = ImportedVisuals.load(directory.resolve("visuals.json"), hash, geometry.groupCount());
            ImportedMapAdditions additions = ImportedMapAdditions.load(directory.resolve("additions.json"), hash,
                    visuals.materials.length);
            // Gameplay is validated against the collision merged with addition boxes, so the merge
            // must come first; without gameplay.json the shared empty gameplay is used.
            collision = collision.withAdditions(additions);
            return new ImportedMap(geometry, collision, hash, visuals,
                    Files.isRegularFile(directory.resolve("gameplay.json"))
                            ? ImportedGameplay.load(directory.resolve("gameplay.json"), hash, collision)
                            : ImportedGameplay.EMPTY,
                    additions, directory);
        } catch (IOException | RuntimeException e) { geometry.close(); throw e; }
    }

    public World createReviewWorld(double x, double referenceY, double z) throws IOException {
        ImportedCollision.Hit hit = new ImportedCollision.Hit();
        double y = collision.support(x, z, referenceY, 2.0, 8.0, 0.28 - 1e-6, ImportedCollision.PLAYER_RIG, hit);
        // A non-finite support height means there is nothing to stand on. The player box is 0.56
        // wide in x and z and reaches from just above that height to 1.78 above it. The world
        // starts at the found height, not at referenceY.
        if (!Double.isFinite(y) || collision.overlaps(x - .28, y + 1e-6, z - .28, x + .28, y + 1.78, z + .28, ImportedCollision.PLAYER_RIG))
            throw new IOException("Spawn has no clear, supported player position");
        return new World(collision, gameplay, additions, x, y, z);
    }

    public World createGameplayWorld(double x, double referenceY, double z) throws IOException {
        // Refuses until collision reports it is ready, and names the count of deferred shapes.
        if (!collision.readyForGameplay)
            throw new IOException("Imported collision review incomplete: " + collision.deferredCount + " shapes pending");
        return createReviewWorld(x, referenceY, z);
    }

    static String sha256(Path path) throws IOException {
        try {
            // Every Java platform must provide SHA-256, so its absence is treated as impossible.
            // The file is streamed in 64 KiB chunks and the digest is printed as 64 lowercase hex
            // digits.
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(path)) {
                byte[] buffer = new byte[65536]; int n;
                while ((n = in.read(buffer)) >= 0) hash.update(buffer, 0, n);
            }
            return HexFormat.of().formatHex(hash.digest());
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    @Override public void close() throws IOException { geometry.close(); }
}
