// Stand-in for Minecraft's ClientLanguage: reads lang/<code>.json of
// each namespace that the resource manager gives, from every pack.
package net.minecraft.client.resources.language;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ClientLanguage {
    private final Map<String, String> storage;

    private ClientLanguage(Map<String, String> storage) {
        this.storage = storage;
    }

    /**
     * defaultRightToLeft is ignored in this stub, whereas Minecraft stores it on the language it
     * returns.
     */
    public static ClientLanguage loadFrom(ResourceManager manager, List<String> codes, boolean defaultRightToLeft) {
        Map<String, String> storage = new HashMap<>();
        for (String code : codes) {
            String path = "lang/" + code + ".json";
            for (String namespace : manager.getNamespaces()) {
                manager.listPacks().forEach(pack -> appendFrom(pack, namespace, path, storage));
            }
        }
        return new ClientLanguage(Map.copyOf(storage));
    }

    private static void appendFrom(PackResources pack, String namespace, String path, Map<String, String> storage) {
        try (InputStream in = pack.getResource(PackType.CLIENT_RESOURCES, namespace, path)) {
            if (in != null) {
                JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                        .entrySet().forEach(entry -> storage.put(entry.getKey(), entry.getValue().getAsString()));
            }
        } catch (IOException e) {
            // An unreadable file throws here, unlike Minecraft, which logs a warning and skips
            // that file.
            throw new UncheckedIOException(e);
        }
    }

    public Map<String, String> getLanguageData() {
        return storage;
    }
}
