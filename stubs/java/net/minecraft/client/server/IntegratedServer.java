// Stand-in for Minecraft 1.20.1's IntegratedServer: the server a singleplayer world runs on, in the
// client's process. startSingleplayer (the title screen's "Singleplayer") opens <game>/saves/world,
// starts the server, joins the local player "Dev" (a fixed offline UUID, so saved data follows it from
// run to run), with a stack of stone to place and toss, and gives the client its connection, level and
// player.
//
// -Dstandin.secondPlayer=true also joins a second player, "Alex", without a window: it stands still at
// the spawn (held there by its login opening, which no client ends; the server gives up after 15
// minutes), can be punched (left click) and shows in the tab list. Having no client, it never loads the
// Backrooms scene, so it never becomes a member of the shared session (that needs the client's Ready).
package net.minecraft.client.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public class IntegratedServer extends MinecraftServer {
    private static final String NAME = "Dev", SECOND = "Alex";
    private static final Item STONE = new Item(new ResourceLocation("minecraft", "stone"));

    public IntegratedServer(File gameDirectory, Path worldDirectory) {
        super(gameDirectory, worldDirectory);
    }

    /** The offline-mode UUID of a player name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the world and joins this client to it. */
    public static void startSingleplayer(Minecraft minecraft) {
        IntegratedServer server = new IntegratedServer(minecraft.f_91069_, minecraft.f_91069_.toPath().resolve("saves").resolve("world"));
        server.start();
        UUID id = offlineId(NAME);
        ServerPlayer player = server.joinLocal(NAME, id);
        server.execute(() -> player.m_150109_().m_36054_(new ItemStack(STONE, 64)));
        ClientPacketListener connection = new ClientPacketListener(server.new Link(minecraft, player));
        connection.addPlayer(new PlayerInfo(id, NAME));
        if (Boolean.getBoolean("standin.secondPlayer")) {
            ServerPlayer second = server.join(SECOND, offlineId(SECOND), 0);
            connection.addPlayer(new PlayerInfo(second.m_20148_(), SECOND));
        }
        ClientLevel level = new ClientLevel(connection, player.m_9236_());
        LocalPlayer local = new LocalPlayer(level, id, NAME);
        minecraft.setLevel(connection, level, local);
    }

    /** The client's end of the in-process connection for one player. */
    private final class Link implements ClientPacketListener.ServerLink {
        private final Minecraft minecraft;
        private final ServerPlayer player;

        Link(Minecraft minecraft, ServerPlayer player) { this.minecraft = minecraft; this.player = player; }

        @Override public void sendCommand(String command) { runCommand(player, command); }

        @Override public void disconnect() {
            leave(player);
            stop();
        }

        @Override public void tick() {
            for (Component message : player.messages()) minecraft.receiveChat(message, null);
        }

        @Override public ServerPlayer.Teleport teleport() { return player.lastTeleport(); }

        @Override public void moved(long teleportId, double x, double y, double z, float yaw, float pitch, boolean onGround) {
            execute(() -> player.clientMoved(teleportId, x, y, z, yaw, pitch, onGround));
        }

        @Override public void useItemOn(BlockPos pos) { execute(() -> placeBlock(player, pos, Blocks.f_50069_.m_49966_())); }

        @Override public void startDestroyBlock(BlockPos pos) { execute(() -> breakBlock(player, pos)); }

        /** A punch: AttackEntityEvent, then (unless the target is invulnerable) LivingAttackEvent; 1 damage. */
        @Override public void attack(UUID id) {
            execute(() -> {
                ServerPlayer target = m_6846_().m_11259_(id);
                if (target == null || target == player || MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target))) return;
                if (target.m_20147_() || MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(target, new DamageSource("player", player), 1f))) return;
                target.m_21153_(target.m_21223_() - 1f);
            });
        }

        /** Tosses one item of the selected stack: ItemTossEvent (the stand-in keeps no item entities in the world). */
        @Override public void drop() {
            execute(() -> {
                ItemStack held = player.m_150109_().m_36056_();
                if (held.m_41619_()) return;
                ItemStack one = new ItemStack(held.m_41720_(), 1);
                held.m_41764_(held.m_41613_() - 1);
                MinecraftForge.EVENT_BUS.post(new ItemTossEvent(new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20188_() - 0.3, player.m_20189_(), one), player));
            });
        }

        @Override public List<? extends Player> others() {
            return player.m_284548_().m_6907_().stream().filter(p -> p != player).toList();
        }

        @Override public String status() {
            int count = 0;
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) count += player.m_150109_().m_8020_(i).m_41613_();
            return "Health " + player.m_21223_() + "  Held " + player.m_150109_().m_36056_() + "  Stone in inventory " + count;
        }
    }
}
