// Stand-in for Minecraft 1.20.1's PlayerInfo: a tab-list entry of a player on the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

import java.util.UUID;

public class PlayerInfo {
    private final UUID id;

    public PlayerInfo(UUID id) { this.id = id; }

    public UUID id() { return id; }

    /** getSkinLocation: no skin server here, so the default skin for the UUID. */
    public ResourceLocation m_105337_() { return DefaultPlayerSkin.m_118627_(id); }

    /** getModelName */
    public String m_105336_() { return DefaultPlayerSkin.m_118629_(id); }
}
