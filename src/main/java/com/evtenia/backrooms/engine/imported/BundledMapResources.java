/*
 * Copies the map assets packaged as classpath resources into a cache folder under the game
 * directory, checking every file against the SHA-256 and byte count listed in the bundled
 * manifest. install reads bundle.json, checks its schema and readiness flag, and names the cache
 * folder after the hash of the manifest bytes. For each listed file it validates the entry, keeps
 * a cached copy whose size and hash already match, and otherwise streams the resource into a
 * temporary file, verifies it and moves it into place. available only reports whether the manifest
 * resource exists, and install is static synchronized, so calls within one JVM run one at a time.
 */
package com.evtenia.backrooms.engine.imported;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

/** Verified extraction of the map bundled as jar resources. */
public final class BundledMapResources {
   /**
    * The leading slash makes Class.getResource resolve from the classpath root rather than
    * relative to this class's package.
    */
   private static final String PREFIX = "/assets/backrooms/imported/map/";

   private BundledMapResources() {}

   public static boolean available() {
      return BundledMapResources.class.getResource(PREFIX + "bundle.json") != null;
   }

   /**
    * Throws FileNotFoundException instead of returning null, so callers can open resources
    * directly in try-with-resources; the caller owns and closes the stream.
    */
   private static InputStream resource(final String name) throws IOException {
      InputStream in = BundledMapResources.class.getResourceAsStream(PREFIX + name);
      if (in == null) {
         throw new FileNotFoundException("Missing bundled map asset: " + name);
      } else {
         return in;
      }
   }

   /**
    * Reads the stream to its end in 64 KiB chunks and returns the digest as 64 lowercase hex
    * characters, the same form the manifest regex expects; the stream is left open for the caller
    * to close. SHA-256 is required on every Java platform, so the catch should not be reached.
    */
   private static String hash(final InputStream in) throws IOException {
      try {
         MessageDigest d = MessageDigest.getInstance("SHA-256");
         byte[] buffer = new byte[65536];

         int n;
         while((n = in.read(buffer)) >= 0) {
            d.update(buffer, 0, n);
         }

         return HexFormat.of().formatHex(d.digest());
      } catch (NoSuchAlgorithmException e) {
         throw new AssertionError(e);
      }
   }

   /**
    * Returns the absolute cache folder; passing review as true skips only the gameplay_ready
    * check, not the schema check or any per-file verification.
    */
   public static synchronized Path install(final Path gameDirectory, final boolean review) throws IOException {
      byte[] bytes;
      JsonObject manifest;
      try (InputStream in = resource("bundle.json")) {
         // The raw manifest bytes are kept so the exact same bytes can be hashed below to name the
         // cache folder.
         bytes = in.readAllBytes();
         manifest = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
      }

      if (manifest.get("schema").getAsInt() != 1) {
         throw new IOException("Unsupported bundled map");
      } else if (!review && !manifest.get("gameplay_ready").getAsBoolean()) {
         throw new IOException("Bundled map review is incomplete");
      } else {
         // Any change to the manifest gives a new folder name, while an unchanged manifest reuses
         // files already extracted by an earlier call.
         String identity = hash(new ByteArrayInputStream(bytes));
         Path root = gameDirectory.resolve("backrooms/map-cache").resolve(identity).toAbsolutePath().normalize();
         Files.createDirectories(root);
         JsonArray files = manifest.getAsJsonArray("files");
         if (files.size() > 4096) {
            throw new IOException("Excessive bundled asset count");
         } else {
            Set<String> seen = new HashSet();

            for(JsonElement entry : files) {
               JsonObject file = entry.getAsJsonObject();
               String name = file.get("path").getAsString();
               String expected = file.get("sha256").getAsString();
               long size = file.get("bytes").getAsLong();
               // A name is either textures/ followed by 64 hex digits and .png, or one lowercase
               // segment starting with a letter, with no slash. For example, "map.rbmesh" passes,
               // while "Map.json" and "sub/x" fail, and "a..b" is refused by the ".." test. Each
               // name may appear only once, and the size must lie in 0 to 256 MiB.
               if (!name.matches("(?:textures/[a-f0-9]{64}\\.png|[a-z][a-z0-9_.-]*)") || name.contains("..") || !expected.matches("[a-f0-9]{64}") || !seen.add(name) || size < 0L || size > 268435456L) {
                  throw new IOException("Invalid bundled asset entry");
               }

               // A second guard after the name check: the normalized target must still lie under
               // root.
               Path target = root.resolve(name).normalize();
               if (!target.startsWith(root)) {
                  throw new IOException("Asset outside cache");
               }

               // Creates the textures subfolder when needed; for plain names the parent is root
               // itself.
               Files.createDirectories(target.getParent());
               // This runs after the folders exist, so a link at the root, at the parent or at the
               // target is caught before anything is read from or written through it.
               if (Files.isSymbolicLink(root) || Files.isSymbolicLink(target.getParent()) || Files.isSymbolicLink(target)) {
                  throw new IOException("Map cache contains a symbolic link");
               }

               // An already cached copy with the right size and hash is kept as is
               if (Files.isRegularFile(target) && Files.size(target) == size) {
                  try (InputStream in = Files.newInputStream(target)) {
                     if (hash(in).equals(expected)) {
                        continue;
                     }
                  }
               }

               // The temporary file sits in the target's own folder, so the final move stays on
               // one filesystem.
               Path temp = Files.createTempFile(target.getParent(), "map-", ".part");

               try {
                  try (
                     InputStream in = resource(name);
                     OutputStream out = Files.newOutputStream(temp);
                  ) {
                     byte[] buffer = new byte[65536];
                     long total = 0L;

                     int n;
                     while((n = in.read(buffer)) >= 0) {
                        total += (long)n;
                        // The limit is checked before writing, so the chunk that crosses the
                        // declared size is never written to disk.
                        if (total > size) {
                           throw new IOException("Bundled asset exceeds declared size");
                        }

                        out.write(buffer, 0, n);
                     }

                     if (total != size) {
                        throw new IOException("Truncated bundled asset");
                     }
                  }

                  // Hashes the temporary file after the output stream has closed, so what is
                  // verified is what actually landed on disk.
                  try (InputStream in = Files.newInputStream(temp)) {
                     if (!hash(in).equals(expected)) {
                        throw new IOException("Bundled asset hash mismatch: " + name);
                     }
                  }

                  try {
                     Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                  } catch (AtomicMoveNotSupportedException e) {
                     // Falls back to a plain replacing move where the filesystem cannot move
                     // atomically.
                     Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                  }
               } finally {
                  // After a successful move the temporary path no longer exists, so this only
                  // removes leftovers from a failed copy or check.
                  Files.deleteIfExists(temp);
               }
            }

            // Runs only after every entry has been processed, so an entry list that lacks one of
            // these still leaves its other files in the cache before the call fails.
            for(String required : List.of("manifest.json", "map.rbmesh", "collision.json", "visuals.json")) {
               if (!seen.contains(required)) {
                  throw new IOException("Missing required map asset: " + required);
               }
            }

            return root;
         }
      }
   }
}
