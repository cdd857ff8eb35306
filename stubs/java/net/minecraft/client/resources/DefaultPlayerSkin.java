// Stand-in for Minecraft 1.20.1's DefaultPlayerSkin: the skin a player without a custom one gets,
// chosen from the UUID (the wide Steve or the slim Alex model).
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.UUID;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("minecraft", "textures/entity/player/slim/alex.png");

    private static boolean slim(UUID id) { return (id.hashCode() & 1) == 1; }

    /** getDefaultSkin */
    public static ResourceLocation m_118627_(UUID id) { return slim(id) ? ALEX : STEVE; }

    /** getSkinModelName: "slim" or "default". */
    public static String m_118629_(UUID id) { return slim(id) ? "slim" : "default"; }
}
