// Stand-in for Minecraft 1.20.1's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

import java.util.UUID;

public class LocalPlayer extends Player {
    /** input */
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, UUID id, String name) {
        super(level, id, name);
    }
}
