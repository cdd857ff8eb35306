// Stand-in for Minecraft 1.20.1's CommandSourceStack: who runs a command and where feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server; this.player = player; this.permissionLevel = permissionLevel;
    }

    /** hasPermission */
    public boolean m_6761_(int level) { return permissionLevel >= level; }
    /** getServer / getEntity */
    public MinecraftServer m_81377_() { return server; }
    public Entity m_81373_() { return player; }
    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }
    /** getPlayer */
    public ServerPlayer m_230896_() { return player; }
    /** sendFailure: to the player's chat (the server log for the console). */
    public void m_81352_(Component message) {
        if (player != null) player.m_213846_(message); else System.err.println(message.getString());
    }
    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        if (player != null) player.m_213846_(message.get()); else System.out.println(message.get().getString());
    }
}
