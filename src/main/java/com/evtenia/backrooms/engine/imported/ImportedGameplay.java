/*
 * Reads the gameplay metadata of an imported map: one placement named clark and up to 32 props.
 * Each one is dropped onto a floor found through ImportedCollision and checked for free space
 * above it. load refuses metadata whose geometry hash differs from the one given, requires one
 * christmas_tree, one archibald and at most one redhead, and turns JSON errors into IOException.
 * region names an area by distance to a tree prop first and to the clark placement second.
 */
package com.evtenia.backrooms.engine.imported;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.evtenia.backrooms.engine.World;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Encounter placements and props for the imported furniture store map. */
public final class ImportedGameplay {
   /**
    * y holds the supported floor height found at load, not the raw value from the file.
    */
   public record Placement(int sourceId, double x, double y, double z, double yaw) {
   }

   /**
    * With no clark and no props, region always returns "Backrooms".
    */
   public static final ImportedGameplay EMPTY = new ImportedGameplay(null, List.of());
   public final ImportedGameplay.Placement clark;
   public final List<World.Prop> props;

   private ImportedGameplay(final ImportedGameplay.Placement clark, final List<World.Prop> props) {
      this.clark = clark;
      // List.copyOf yields an unmodifiable list, so props cannot be changed after construction.
      this.props = List.copyOf(props);
   }

   public boolean hasClark() {
      return this.clark != null;
   }

   public static ImportedGameplay load(final Path file, final String geometryHash, final ImportedCollision collision) throws IOException {
      try (Reader reader = Files.newBufferedReader(file)) {
         JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
         // The geometry hash must equal the one passed in, so metadata written for a different map
         // is refused.
         if (root.get("schema").getAsInt() == 1 && geometryHash.equals(root.get("geometry_sha256").getAsString())) {
            JsonObject source = root.getAsJsonObject("clark");
            double[] xyz = position(source);
            // The clark placement is checked as a box of radius 0.56 and height 2.74 standing on
            // the floor found below its position.
            ImportedGameplay.Placement clark = new ImportedGameplay.Placement(source.get("source_id").getAsInt(), xyz[0], supported(collision, xyz, 0.56, 2.74), xyz[2], finite(source.get("yaw").getAsDouble()));
            JsonArray list = root.getAsJsonArray("props");
            if (list.size() > 32) {
               throw new IOException("Too many imported encounter props");
            }

            List<World.Prop> props = new ArrayList();
            int archibald = 0;
            int trees = 0;
            int redheads = 0;

            for(JsonElement element : list) {
               JsonObject object = element.getAsJsonObject();
               String model = object.get("model").getAsString();
               if (!model.equals("archibald") && !model.equals("christmas_tree") && !model.equals("redhead")) {
                  throw new IOException("Unsupported encounter prop");
               }

               if (model.equals("archibald")) {
                  ++archibald;
               } else if (model.equals("christmas_tree")) {
                  ++trees;
               } else {
                  ++redheads;
               }

               double[] p = position(object);
               // Narrowed to float before the range check, so the accepted scale is 0.1 to 2.0 in
               // float.
               float scale = (float)finite(object.get("scale").getAsDouble());
               if (scale < 0.1F || scale > 2.0F) {
                  throw new IOException("Invalid imported prop scale");
               }

               // The clearance box grows with scale; for example, scale 2 checks radius 1.3 and
               // height 5.7.
               double y = supported(collision, p, 0.65 * (double)scale, 2.85 * (double)scale);
               props.add(new World.Prop(model, p[0], y, p[2], (float)finite(object.get("yaw").getAsDouble()), scale));
            }

            if (archibald == 1 && trees == 1 && redheads <= 1) {
               return new ImportedGameplay(clark, props);
            } else {
               throw new IOException("The Christmas tableau requires one tree, one Archibald and at most one redhead");
            }
         } else {
            throw new IOException("Gameplay metadata belongs to another map");
         }
      } catch (IllegalArgumentException | IllegalStateException | NullPointerException | JsonParseException
               | UnsupportedOperationException | ClassCastException | IndexOutOfBoundsException ex) {
         throw new IOException("Invalid imported gameplay metadata", ex);
      }
   }

   /**
    * The position must be an array of exactly three finite numbers, returned as x, y, z.
    */
   private static double[] position(final JsonObject source) throws IOException {
      JsonArray a = source.getAsJsonArray("position");
      if (a.size() != 3) {
         throw new IOException("Invalid encounter position");
      } else {
         return new double[]{finite(a.get(0).getAsDouble()), finite(a.get(1).getAsDouble()), finite(a.get(2).getAsDouble())};
      }
   }

   private static double finite(final double value) throws IOException {
      if (!Double.isFinite(value)) {
         throw new IOException("Non-finite encounter coordinate");
      } else {
         return value;
      }
   }

   /**
    * Searches from 2 above to 6 below the given y for an NPC floor, using a square just narrower
    * than radius. It then requires the radius-wide, height-tall box standing on that floor, shrunk
    * by 1e-6 on every face, to overlap no NPC geometry. For example, y = 5 searches from 7 down to
    * -1.
    */
   private static double supported(final ImportedCollision c, final double[] p, final double radius, final double height) throws IOException {
      double y = c.support(p[0], p[2], p[1], 2.0, 6.0, radius - 1.0E-6, ImportedCollision.NPC, new ImportedCollision.Hit());
      if (Double.isFinite(y) && !c.overlaps(p[0] - radius + 1.0E-6, y + 1.0E-6, p[2] - radius + 1.0E-6, p[0] + radius - 1.0E-6, y + height - 1.0E-6, p[2] + radius - 1.0E-6, ImportedCollision.NPC)) {
         return y;
      } else {
         throw new IOException("Imported encounter has no clear supporting floor at " + Arrays.toString(p));
      }
   }

   /**
    * A position within 3 vertically and 7 horizontally of any christmas_tree prop wins first.
    * Otherwise it must be within 6 vertically and 24 horizontally of clark for the store name, and
    * anything else is "Backrooms".
    */
   public String region(final double x, final double y, final double z) {
      for(World.Prop p : this.props) {
         if (p.model().equals("christmas_tree") && Math.abs(y - p.y()) < 3.0 && Math.hypot(x - p.x(), z - p.z()) < 7.0) {
            return "The Christmas Room";
         }
      }

      if (this.clark != null && Math.abs(y - this.clark.y) < 6.0 && Math.hypot(x - this.clark.x, z - this.clark.z) < 24.0) {
         return "Everything Must Go \u00b7 Furniture Store";
      } else {
         return "Backrooms";
      }
   }
}
