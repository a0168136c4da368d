// Stand-in helper (no Minecraft counterpart by this name): a ResourceManager over the classpath's "data" (server) or "assets" (client) folders of directories and jars, standing in for Minecraft's pack-backed MultiPackResourceManager.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.resources.ResourceLocation;

public class ClasspathResourceManager implements ResourceManager {
    private final String root;
    private final List<Path> roots = new ArrayList<>();

    /** root is "data" or "assets"; the classpath is read from java.class.path. */
    public ClasspathResourceManager(String root) {
        this(root, Stream.of(System.getProperty("java.class.path", "").split(File.pathSeparator))
                .filter(s -> !s.isEmpty()).map(Path::of).toList());
    }

    public ClasspathResourceManager(String root, List<Path> classpath) {
        this.root = root;
        roots.addAll(classpath);
    }

    /**
     * Walks every classpath directory and jar again on each call, with no cache, so every lookup
     * or listing rescans the classpath, unlike Minecraft's manager, which builds its pack list
     * once.
     */
    private Map<String, Resource> all() {
        Map<String, Resource> out = new LinkedHashMap<>();
        for (Path entry : roots) {
            try {
                if (Files.isDirectory(entry)) {
                    Path base = entry.resolve(root);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String rel = base.relativize(file).toString().replace(File.separatorChar, '/');
                            // putIfAbsent lets the earliest classpath entry win for a path,
                            // whereas in Minecraft's pack stack the last-added pack overrides
                            // earlier ones.
                            out.putIfAbsent(rel, new Resource(entry.toString(), () -> Files.newInputStream(file)));
                        }
                    }
                } else if (Files.isRegularFile(entry) && entry.toString().endsWith(".jar")) {
                    try (ZipFile zip = new ZipFile(entry.toFile())) {
                        for (ZipEntry z : zip.stream().toList()) {
                            if (z.isDirectory() || !z.getName().startsWith(root + "/")) continue;
                            String rel = z.getName().substring(root.length() + 1);
                            String name = z.getName();
                            out.putIfAbsent(rel, new Resource(entry.toString(), () -> {
                                ZipFile open = new ZipFile(entry.toFile());
                                return new java.io.FilterInputStream(open.getInputStream(open.getEntry(name))) {
                                    @Override public void close() throws IOException {
                                        super.close();
                                        open.close();
                                    }
                                };
                            }));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not list resources in " + entry, e);
            }
        }
        return out;
    }

    private static ResourceLocation idOf(String rel) {
        int slash = rel.indexOf('/');
        return slash < 0 ? null : ResourceLocation.tryBuild(rel.substring(0, slash), rel.substring(slash + 1));
    }

    @Override public Optional<Resource> getResource(ResourceLocation id) {
        return Optional.ofNullable(all().get(id.getNamespace() + "/" + id.getPath()));
    }

    @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (Map.Entry<String, Resource> e : all().entrySet()) {
            ResourceLocation id = idOf(e.getKey());
            if (id != null && id.getPath().startsWith(path + "/") && filter.test(id)) out.put(id, e.getValue());
        }
        return out;
    }
}
