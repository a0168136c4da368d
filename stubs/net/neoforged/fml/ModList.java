// Stand-in for FML's ModList (net.neoforged.fml): which mods are loaded, as the host/test declares them.
// Declare mods with add(container) or add(id); a mod file path is known only when set through
// setModFile(id, path) or the system property "fml.modFile.<id>", never invented.
package net.neoforged.fml;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.neoforged.neoforgespi.language.IModFileInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public synchronized ModContainer add(ModContainer container) {
        mods.put(container.getModId(), container);
        return container;
    }

    public synchronized ModContainer add(String modId) {
        return mods.computeIfAbsent(modId, id -> new ModContainer(id, "0.0.0", null));
    }

    // Declares the mod loaded (if not yet) and where its file is.
    public synchronized void setModFile(String modId, Path path) {
        add(modId).setFilePath(path);
    }

    public synchronized void remove(String modId) {
        mods.remove(modId);
    }

    public synchronized void clear() {
        mods.clear();
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public synchronized IModFileInfo getModFileById(String modId) {
        ModContainer container = mods.get(modId);
        if (container == null) return null;
        return () -> () -> filePath(container);
    }

    private static Path filePath(ModContainer container) {
        if (container.getFilePath() != null) return container.getFilePath();
        String configured = System.getProperty("fml.modFile." + container.getModId());
        return configured == null ? null : Paths.get(configured);
    }

    public synchronized int size() {
        return mods.size();
    }
}
