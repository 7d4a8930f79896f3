package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DynamicObjectType;

/** Stand-in for the host platform's bill type: display name, main org and status field from the module's metadata. */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(EntityMetadataCache.text(getName() + ".name", getName()));
    }

    public String getMainOrg() {
        return EntityMetadataCache.text(getName() + ".mainorg", "org");
    }

    /** Stand-in extra: the field that an operation's status change writes. */
    public String getStatusField() {
        return EntityMetadataCache.text(getName() + ".status", "billstatus");
    }

    /** Stand-in extra: the entity whose records this one reads and writes (a view shares another's records). */
    public String getStoreName() {
        return EntityMetadataCache.text(getName() + ".store", getName());
    }
}
