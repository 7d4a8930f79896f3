package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;

/** Stand-in for the host platform's entity (or entry) type: its name and its properties' display names. */
public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection();
    }

    /** Stand-in for the property collection: every name has a property. */
    public class DataEntityPropertyCollection {
        public DynamicProperty get(String property) {
            return new DynamicProperty(EntityMetadataCache.text(name + "." + property + ".name", property));
        }
    }

    /** Stand-in for a property: only its display name. */
    public static class DynamicProperty {
        private final LocaleString displayName;

        DynamicProperty(String displayName) {
            this.displayName = new LocaleString(displayName);
        }

        public LocaleString getDisplayName() {
            return displayName;
        }
    }
}
