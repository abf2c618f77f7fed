// Stand-in for the FML mod loader: finds the mod's @Mod class and @Mod.EventBusSubscriber classes, builds the mod and posts its lifecycle events.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class StandInLoader {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static Object modInstance;

    private StandInLoader() {
    }

    // Loads the mod whose META-INF/mods.toml is on the class path, once per JVM, as the given side.
    public static synchronized Object load(Path gameDir, Dist dist) {
        if (modInstance != null) {
            return modInstance;
        }
        FMLEnvironment.dist = dist;
        FMLPaths.gameDir = gameDir.toAbsolutePath();
        List<ScannedClass> classes = scan();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        try {
            for (ScannedClass scanned : classes) {
                if (scanned.modId != null) {
                    // Every @Mod class is constructed, but only the last one scanned is kept and
                    // returned; FML keeps one instance per mod.
                    modInstance = Class.forName(scanned.name).getConstructor().newInstance();
                }
            }
            for (ScannedClass scanned : classes) {
                // The subscriber's modid is never read, so every matching subscriber is
                // registered; FML registers only those whose modid matches the mod.
                if (scanned.subscriber && scanned.sides.contains(dist.name())) {
                    Class<?> type = Class.forName(scanned.name);
                    (scanned.modBus ? modBus : MinecraftForge.EVENT_BUS).register(type);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the mod", e);
        }
        for (ModConfig config : ModLoadingContext.get().configs) {
            if (config.getType() != ModConfig.Type.SERVER) {
                config.load(FMLPaths.CONFIGDIR.get());
                modBus.post(new ModConfigEvent.Loading(config));
            }
        }
        modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            modBus.post(new RegisterKeyMappingsEvent());
            modBus.post(new FMLClientSetupEvent());
        }
        return modInstance;
    }

    // The server configs live in the world: <world>/serverconfig/.
    public static void loadServerConfigs(Path worldDir) {
        for (ModConfig config : ModLoadingContext.get().configs) {
            if (config.getType() == ModConfig.Type.SERVER) {
                config.load(worldDir.resolve("serverconfig"));
                FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(config));
            }
        }
    }

    private static List<ScannedClass> scan() {
        try {
            // Only the root holding the first META-INF/mods.toml the class loader finds is
            // scanned; a jar is opened as a file system, and a directory is climbed two levels to
            // its root.
            URI uri = StandInLoader.class.getClassLoader().getResource("META-INF/mods.toml").toURI();
            Path root = "jar".equals(uri.getScheme()) ? jarFileSystem(uri).getPath("/") : Path.of(uri).getParent().getParent();
            List<ScannedClass> found = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    try (InputStream in = Files.newInputStream(file)) {
                        ScannedClass scanned = new ScannedClass();
                        new ClassReader(in).accept(scanned, ClassReader.SKIP_CODE);
                        if (scanned.modId != null || scanned.subscriber) {
                            found.add(scanned);
                        }
                    }
                }
            }
            return found;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static FileSystem jarFileSystem(URI uri) throws IOException {
        try {
            return FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException e) {
            return FileSystems.getFileSystem(uri);
        }
    }

    private static final class ScannedClass extends ClassVisitor {
        String name;
        String modId;
        boolean subscriber;
        boolean modBus;
        List<String> sides = new ArrayList<>(List.of(Dist.CLIENT.name(), Dist.DEDICATED_SERVER.name()));

        ScannedClass() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            this.name = name.replace('/', '.');
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            if (MOD.equals(descriptor)) {
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String key, Object value) {
                        modId = String.valueOf(value);
                    }
                };
            }
            if (!SUBSCRIBER.equals(descriptor)) {
                return null;
            }
            subscriber = true;
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visitEnum(String key, String enumDescriptor, String value) {
                    if ("bus".equals(key)) {
                        modBus = "MOD".equals(value);
                    }
                }

                @Override
                public AnnotationVisitor visitArray(String key) {
                    sides.clear();
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitEnum(String k, String enumDescriptor, String value) {
                            sides.add(value);
                        }
                    };
                }
            };
        }
    }
}
