// Stand-in for the part of Forge's launcher (ModLauncher's transforming class loader with its Mixin
// service) that runs the game with the mod's mixins applied. It loads the game and mod classes
// (net.minecraft, com.mojang, net.minecraftforge, com.evtenia) itself, handing their bytes to Mixin's
// transformer; everything else (the JDK, libraries, Mixin itself and this package) comes from the parent.
//     GameClassLoader.withMixins("backrooms.mixins.json").launch("net.minecraft.client.main.Main", args);
// Mixin is bootstrapped once per JVM (client side, DEFAULT phase) through MixinServiceStandIn.
package net.minecraftforge.fml.loading;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.throwables.IllegalClassLoadError;
import org.spongepowered.asm.service.MixinService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

public final class GameClassLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "com.mojang.", "net.minecraftforge.", "com.evtenia."};
    private static GameClassLoader instance;

    static {
        registerAsParallelCapable();
    }

    private GameClassLoader(ClassLoader parent) {
        super("game", parent);
    }

    /** The loader, made on the first call: bootstraps Mixin, adds the configs and enters the DEFAULT phase. */
    public static synchronized GameClassLoader withMixins(String... configs) {
        if (instance != null) return instance;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Mixins.addConfigurations(configs);
        ((MixinServiceStandIn) MixinService.getService()).gotoDefaultPhase();
        instance = new GameClassLoader(GameClassLoader.class.getClassLoader());
        return instance;
    }

    static GameClassLoader instance() { return instance; }

    /** Runs mainClass.main(args) as loaded by this loader, with this loader as the context class loader. */
    public void launch(String mainClass, String[] args) throws Exception {
        Thread.currentThread().setContextClassLoader(this);
        try {
            Class.forName(mainClass, true, this).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            if (e.getCause() instanceof Error cause) throw cause;
            throw e;
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!own(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) throw new ClassNotFoundException(name);
                try {
                    bytes = MixinServiceStandIn.transformer().transformClassBytes(name, name, bytes);
                } catch (IllegalClassLoadError e) {
                    // A mixin class is never loaded as a class of its own.
                    throw new ClassNotFoundException(name, e);
                }
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    boolean isLoaded(String name) { return findLoadedClass(name) != null; }

    static boolean own(String name) {
        if (name.startsWith("net.minecraftforge.fml.loading.")) return false;
        for (String prefix : OWN) if (name.startsWith(prefix)) return true;
        return false;
    }

    /** The untransformed bytes of a class (dotted or slashed name) from the parent's resources, or null. */
    static byte[] classBytes(String name) {
        try (InputStream in = GameClassLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
