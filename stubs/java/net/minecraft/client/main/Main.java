// Stand-in for Minecraft 1.20.1's client launcher (net.minecraft.client.main.Main) together with the part
// of Forge that loads a mod on the client. Usage:
//     java net.minecraft.client.main.Main --gameDir <dir> [--width 854] [--height 480]
//                                         [--connect 127.0.0.1:<port> [--name <player>]]
// It creates the window and GL context, loads the mod (the @Mod class with id "backrooms" under
// com.evtenia.backrooms, its @Mod.EventBusSubscriber classes for the client, FMLClientSetupEvent), opens
// the title screen through setScreen and runs the main loop until "Quit Game" or the window closes.
// With --connect it skips the title screen and joins that server (a stand-in world opened with
// -Dstandin.lanPort, see IntegratedServer) as the player --name (default "Alex"), see ConnectScreen.
// Started from any other class loader, it first restarts itself inside GameClassLoader, which applies the
// mixins of the mod's config (backrooms.mixins.json, as its jar's MixinConfigs names it) to the game.
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.GameClassLoader;

import java.io.File;

public class Main {
    private static final String MOD_ID = "backrooms";
    private static final String MOD_PACKAGE = "com.evtenia.backrooms";
    private static final String MIXIN_CONFIG = "backrooms.mixins.json";

    public static void main(String[] args) throws Exception {
        if (!(Main.class.getClassLoader() instanceof GameClassLoader)) {
            GameClassLoader.withMixins(MIXIN_CONFIG).launch(Main.class.getName(), args);
            return;
        }
        File gameDirectory = new File(".");
        int width = 854, height = 480;
        String connect = null, name = "Alex";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDirectory = new File(args[i + 1]);
                case "--width" -> width = Integer.parseInt(args[i + 1]);
                case "--height" -> height = Integer.parseInt(args[i + 1]);
                case "--connect" -> connect = args[i + 1];
                case "--name" -> name = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[i] + " (use --gameDir, --width, --height, --connect, --name)");
            }
        }
        Minecraft minecraft = Minecraft.create(gameDirectory, width, height);
        ModLoader.load(findModClass(), Dist.CLIENT);
        ModLoader.clientSetup();
        if (connect == null) minecraft.m_91152_(new TitleScreen(true));
        else ConnectScreen.startConnecting(minecraft, connect.substring(0, connect.lastIndexOf(':')), Integer.parseInt(connect.substring(connect.lastIndexOf(':') + 1)), name);
        try {
            minecraft.run();
        } finally {
            minecraft.close();
        }
        System.exit(0);
    }

    /** The class annotated @Mod("backrooms") among the classes of the mod's package on the classpath. */
    static Class<?> findModClass() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String name : ModLoader.classesUnder(MOD_PACKAGE, loader)) {
            Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError skipped) {
                continue;
            }
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(MOD_ID)) return type;
        }
        throw new IllegalStateException("No @Mod(\"" + MOD_ID + "\") class under " + MOD_PACKAGE + " on the classpath");
    }
}
