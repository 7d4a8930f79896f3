package kd.bos.entity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's metadata cache. It reads the module's metadata from
 * creditm-metadata.properties on the class path: entities, properties and the plug-ins of each operation.
 */
public class EntityMetadataCache {

    private static final Properties META = new Properties();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    static {
        try (Reader in = new InputStreamReader(EntityMetadataCache.class.getResourceAsStream("/creditm-metadata.properties"),
                StandardCharsets.UTF_8)) {
            META.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, MainEntityType::new);
    }

    /** Stand-in extra: a metadata value, or the given default where the metadata is silent. */
    public static String text(String key, String defaultValue) {
        return META.getProperty(key, defaultValue).trim();
    }
}
