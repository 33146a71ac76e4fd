// Stand-in for NeoForge's ModList: the mods declared in each
// META-INF/neoforge.mods.toml on the class path, one mod file per jar or folder that holds it.
package net.neoforged.fml;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public final class ModList {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]*)\"");
    private static ModList instance;
    private final List<IModInfo> mods = new ArrayList<>();
    private final List<IModFileInfo> modFiles = new ArrayList<>();

    private ModList() throws IOException, URISyntaxException {
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException alreadyOpen) {
                    // Path.of below uses the open one.
                }
            }
            Path toml = Path.of(uri);
            Path root = toml.getParent().getParent();
            IModFile file = root::resolve;
            modFiles.add(() -> file);
            for (String table : Files.readString(toml).split("\\[\\[")) {
                Matcher modId = MOD_ID.matcher(table);
                // Only modId is read from each [[mods]] table, by a regular expression, whereas
                // NeoForge parses the whole TOML file.
                if (table.startsWith("mods]]") && modId.find()) mods.add(new Mod(modId.group(1)));
            }
        }
    }

    /**
     * Built lazily by scanning the class path on first call, whereas NeoForge's loader fills the
     * list while loading mods.
     */
    public static synchronized ModList get() {
        if (instance == null) {
            try {
                instance = new ModList();
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Cannot read the mods' neoforge.mods.toml files", e);
            }
        }
        return instance;
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    public List<IModFileInfo> getModFiles() {
        return modFiles;
    }

    private record Mod(String getModId) implements IModInfo {
        @Override
        public String getNamespace() {
            return getModId;
        }
    }
}
