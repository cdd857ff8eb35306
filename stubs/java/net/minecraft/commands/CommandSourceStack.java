// Stand-in for Minecraft 1.20.1's CommandSourceStack: who runs a command and where feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this.player = player; this.permissionLevel = permissionLevel;
    }

    /** hasPermission */
    public boolean m_6761_(int level) { return permissionLevel >= level; }
    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }
    /** sendFailure: to the player's chat (the server log for the console). */
    public void m_81352_(Component message) {
        if (player != null) player.m_213846_(message); else System.err.println(message.getString());
    }
}
