// Stand-in for Forge 47's mod loading (no single counterpart in Forge): what the launcher calls to
// load the mod plainly.
//   ModLoader.load(modClass, dist) registers every @Mod.EventBusSubscriber class found in the mod's
//     package tree on the classpath (for that dist) on the FORGE bus (MinecraftForge.EVENT_BUS) or the
//     MOD bus (FMLJavaModLoadingContext.get().getModEventBus()), then constructs the @Mod class.
//   ModLoader.clientSetup() posts FMLClientSetupEvent on the MOD bus.
package net.minecraftforge.fml;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ModLoader {
    private static Object mod;

    /** Registers the mod's subscribers and builds the mod; returns the mod instance. */
    public static synchronized Object load(Class<?> modClass, Dist dist) {
        if (mod != null) return mod;
        Mod annotation = modClass.getAnnotation(Mod.class);
        if (annotation == null) throw new IllegalArgumentException(modClass + " has no @Mod");
        for (String name : classesUnder(modClass.getPackageName(), modClass.getClassLoader())) {
            Class<?> type;
            try {
                type = Class.forName(name, false, modClass.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(dist)) continue;
            if (!sub.modid().isEmpty() && !sub.modid().equals(annotation.value())) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? FMLJavaModLoadingContext.get().getModEventBus() : MinecraftForge.EVENT_BUS).register(type);
        }
        try {
            mod = modClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct mod " + annotation.value(), e);
        }
        return mod;
    }

    /** Posts FMLClientSetupEvent on the MOD bus. */
    public static void clientSetup() { FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent()); }

    /** Class names under a package, from directories and jars on the classpath. */
    public static List<String> classesUnder(String packageName, ClassLoader loader) {
        String prefix = packageName.replace('.', '/');
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources(prefix);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    Path dir = Paths.get(url.toURI());
                    Path base = dir;
                    for (int i = 0; i < prefix.split("/").length; i++) base = base.getParent();
                    Path root = base;
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(className(root.relativize(p).toString().replace(File.separatorChar, '/'))));
                    }
                } else if (url.getProtocol().equals("jar")) {
                    URLConnection connection = url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            String entry = e.nextElement().getName();
                            if (entry.startsWith(prefix + "/") && entry.endsWith(".class")) names.add(className(entry));
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not scan the classpath for " + packageName, e);
        }
        return new ArrayList<>(names);
    }

    private static String className(String path) { return path.substring(0, path.length() - ".class".length()).replace('/', '.'); }

    private ModLoader() {}
}
