/*
 * Holds a field's dotted path, its display path built the same way, and a set of property classes
 * to exclude. A field of the bill is prefixed with its entry and, for a sub-entry, with the parent
 * entry as well. nextPath appends one more segment when a reference is followed. Only the
 * property-based nextPath carries the exclude set forward.
 */
package kd.macc.faf.bservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;

public class EntityProppertyPath {
    private final String name;
    private final String displayName;
    private final Set<Class<?>> excludes = new HashSet<>();

    public EntityProppertyPath(IDataEntityProperty property) {
        // A sub-entry field's path names the entry, the sub-entry and the field, e.g.
        // entryentity.subentry.qty; the grandparent must be an EntryType or the cast throws.
        if (property.getParent() instanceof SubEntryType) {
            SubEntryType parent = (SubEntryType) property.getParent();
            EntryType parentParent = (EntryType) parent.getParent();

            String subEntryPropertyName = parentParent.getName() + "." + parent.getName() + "." + property.getName();
            String subEntryPropertyDisplayName = parentParent.getDisplayName() + "." + parent.getDisplayName() + "." + property.getDisplayName();
            this.name = subEntryPropertyName;
            this.displayName = subEntryPropertyDisplayName;
        } else if (property.getParent() instanceof EntryType) {
            EntryType parent = (EntryType) property.getParent();

            String entryPropertyName = parent.getName() + "." + property.getName();
            String entryPropertyDisplayName = parent.getDisplayName() + "." + property.getDisplayName();
            this.name = entryPropertyName;
            this.displayName = entryPropertyDisplayName;
        } else {
            this.name = property.getName();
            // Head fields use the bare name; appending "" turns a null display name into the text
            // "null".
            this.displayName = property.getDisplayName() + "";
        }
    }

    public EntityProppertyPath(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Set<Class<?>> getExcludes() {
        return excludes;
    }

    /**
     * True when any excluded class is the property's class or a supertype of it; an empty set
     * excludes nothing.
     */
    public boolean isExclude(IDataEntityProperty property) {
        for (Class<?> exclude : excludes) {
            if (exclude.isAssignableFrom(property.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the raw suffixes with no separator and starts with an empty exclude set.
     */
    public EntityProppertyPath nextPath(String endfixName, String endfixDisplay) {
        return new EntityProppertyPath(this.getName() + endfixName, this.getDisplayName() + endfixDisplay);
    }

    /**
     * Copies the current excludes so they keep applying along the whole chain.
     */
    public EntityProppertyPath nextPath(String separator, IDataEntityProperty property) {
        EntityProppertyPath proppertyPath = new EntityProppertyPath(this.name + separator + property.getName(), this.getDisplayName() + separator + property.getDisplayName());
        proppertyPath.getExcludes().addAll(this.getExcludes());
        return proppertyPath;
    }
}
