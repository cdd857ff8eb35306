// Stand-in for Minecraft 1.20.1's RemotePlayer: another player as a client joined over a socket sees it
// (moved by the server's player updates; see ConnectScreen).
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class RemotePlayer extends Player {
    public RemotePlayer(ClientLevel level, UUID id, String name) {
        super(level, id, name);
    }
}
