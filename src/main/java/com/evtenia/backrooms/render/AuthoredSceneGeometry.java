/*
 * Reads packed triangle meshes from mod resources and turns each part into a scene detail with its
 * vertex data, material, optional texture and bounding-box centre. The public load picks the named
 * meshes, leaving out the two environment meshes in cinematic mode. The private load parses one
 * mesh, checking header, counts, finiteness, the allowed material range and a per-mesh region box.
 * Any failure aborts that mesh with an IllegalStateException.
 */
package com.evtenia.backrooms.render;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

final class AuthoredSceneGeometry {
    private AuthoredSceneGeometry() {}

    static List<SceneDetails.Detail> load(boolean cinematic) {
        List<SceneDetails.Detail> result = new ArrayList<>();
        if (!cinematic) {
            // Each call passes the allowed material range and the X, Y and Z box every vertex must
            // lie in.
            result.addAll(load("indoor_street", 39, 52, 39.0D, 92.0D, 0.95D, 10.0D, 6.0D, 30.0D));
            result.addAll(load("service_cavern", 6, 55, 6.0D, 39.0D, 0.98D, 9.0D, 81.0D, 110.0D));
        }
        result.addAll(load("floor_bird", 19, 59, 13.0D, 15.0D, 1.0D, 1.3D, 51.8D, 53.5D));
        return result;
    }

    private static List<SceneDetails.Detail> load(String name, int firstMaterial, int lastMaterial,
            double x0, double x1, double y0, double y1, double z0, double z1) {
        ResourceLocation asset = new ResourceLocation("backrooms",
                "models/" + name + ".mesh");
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                Minecraft.m_91087_().m_91098_().m_215595_(asset)))) {
            // DataInputStream reads big-endian ints; the first is a fixed tag and the second must
            // be format version 1.
            if (in.readInt() != 0x42535452 || in.readInt() != 1) {
                throw new IOException("Invalid indoor street mesh header");
            }
            int count = in.readInt();
            int total = 0;
            if (count < 1 || count > 12_000) throw new IOException("Invalid indoor street part count");
            List<SceneDetails.Detail> result = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                int material = in.readInt();
                int vertices = in.readInt();
                // The running total is checked before allocation, so more than 240,000 vertices in
                // all is refused before its data is read.
                total += vertices;
                if (material < firstMaterial || material > lastMaterial
                        || vertices < 3 || vertices % 3 != 0 || vertices > 150_000
                        || total > 240_000) {
                    throw new IOException("Invalid indoor street mesh part");
                }
                // Eight floats per vertex with the position first; six vertices make a 48-float
                // array.
                float[] data = new float[vertices * 8];
                float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
                float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
                for (int j = 0; j < data.length; j++) {
                    data[j] = in.readFloat();
                    if (!Float.isFinite(data[j])) throw new IOException("Non-finite indoor street vertex");
                }
                for (int j = 0; j < data.length; j += 8) {
                    minX = Math.min(minX, data[j]);
                    maxX = Math.max(maxX, data[j]);
                    minY = Math.min(minY, data[j + 1]);
                    maxY = Math.max(maxY, data[j + 1]);
                    minZ = Math.min(minZ, data[j + 2]);
                    maxZ = Math.max(maxZ, data[j + 2]);
                }
                if (minX < x0 || maxX > x1 || minY < y0 || maxY > y1
                        || minZ < z0 || maxZ > z1) {
                    throw new IOException("Authored vertex outside region: " + name);
                }
                // Only floor_bird gets a texture, chosen per material index; other details carry
                // null.
                ResourceLocation texture = name.equals("floor_bird")
                        ? new ResourceLocation("backrooms",
                                "textures/props/gull_surface_" + material + ".png")
                        : null;
                result.add(new SceneDetails.Detail(data, texture, material,
                        ((minX + maxX) * 0.5F), ((minY + maxY) * 0.5F),
                        ((minZ + maxZ) * 0.5F), true));
            }
            // Any byte after the last part fails the file, so a part count that is too low is
            // caught.
            if (in.read() != -1) throw new IOException("Unexpected indoor street mesh suffix");
            return result;
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot load authored geometry: " + name, failure);
        }
    }
}
