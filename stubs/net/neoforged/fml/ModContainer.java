// Stand-in for FML's ModContainer (net.neoforged.fml): one loaded mod with its id, version, mod bus and configs.
// The host builds one per mod (new ModContainer(id, version)), adds it to ModList, constructs the mod with
// (getEventBus(), container) and calls subscribe(...) for the mod's @EventBusSubscriber classes.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final IModInfo info;
    private final List<ModConfig> configs = new ArrayList<>();
    private Path filePath;
    private String displayName;

    // A container with its own mod bus (accepting mod-bus events only, like FML's).
    public ModContainer(String modId, String version) {
        this(modId, version, BusBuilder.builder().markerType(IModBusEvent.class).build());
    }

    public ModContainer(String modId, String version, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
        this.displayName = modId;
        ArtifactVersion artifact = new DefaultArtifactVersion(version);
        this.info = new IModInfo() {
            public String getModId() {
                return modId;
            }

            public String getDisplayName() {
                return displayName;
            }

            public ArtifactVersion getVersion() {
                return artifact;
            }
        };
    }

    public String getModId() {
        return modId;
    }

    public String getNamespace() {
        return modId;
    }

    public IModInfo getModInfo() {
        return info;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    // Where the mod's file lives; null (the default) means no file is known for it.
    public void setFilePath(Path path) {
        this.filePath = path;
    }

    public Path getFilePath() {
        return filePath;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    // Registers the static listeners of @EventBusSubscriber classes on the game bus or this mod's bus,
    // skipping classes not meant for the running side (FMLEnvironment.dist), like FML's automatic subscriber.
    public void subscribe(Class<?>... classes) {
        for (Class<?> type : classes) {
            EventBusSubscriber marker = type.getAnnotation(EventBusSubscriber.class);
            if (marker == null || !Arrays.asList(marker.value()).contains(FMLEnvironment.dist)) continue;
            (marker.bus() == EventBusSubscriber.Bus.MOD ? eventBus : NeoForge.EVENT_BUS).register(type);
        }
    }
}
