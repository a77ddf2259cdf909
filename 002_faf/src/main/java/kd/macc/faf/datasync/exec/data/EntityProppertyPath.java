/*
 * Builds a dotted property path and display name for an entity metadata property. The constructor
 * prefixes the entry name, or the entry and sub-entry names, so a sub-entry property reads
 * entry.subentry.property. The nextPath methods extend a path; only the property-based one carries
 * the exclusion set over. isExclude tests a property's class against that set.
 */
package kd.macc.faf.datasync.exec.data;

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
		// A sub-entry's parent is cast to EntryType, so it must sit directly inside an entry.
		if (property.getParent() instanceof SubEntryType) {
			SubEntryType parent = (SubEntryType) property.getParent();
			EntryType parentParent = (EntryType) parent.getParent();
			String subEntryPropertyName = parentParent.getName() + '.' + parent.getName() + '.' + property.getName();
			String subEntryPropertyDisplayName = parentParent.getDisplayName() + "." + parent.getDisplayName() + "."
					+ property.getDisplayName();
			name = subEntryPropertyName;
			displayName = subEntryPropertyDisplayName;
		} else if (property.getParent() instanceof EntryType) {
			EntryType parent = (EntryType) property.getParent();
			String entryPropertyName = parent.getName() + '.' + property.getName();
			String entryPropertyDisplayName = parent.getDisplayName() + "." + property.getDisplayName();
			name = entryPropertyName;
			displayName = entryPropertyDisplayName;
		} else {
			name = property.getName();
			// Concatenating "" turns a null display name into the text "null".
			displayName = property.getDisplayName() + "";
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
	 * Matches subclasses too, so an excluded base class excludes every property whose class
	 * extends it.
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
	 * Returns a path with an empty exclusion set.
	 */
	public EntityProppertyPath nextPath(String endfixName, String endfixDisplay) {
		return new EntityProppertyPath(getName() + endfixName, getDisplayName() + endfixDisplay);
	}

	/**
	 * The separator goes into both the name and the display name.
	 */
	public EntityProppertyPath nextPath(String separator, IDataEntityProperty property) {
		EntityProppertyPath proppertyPath = new EntityProppertyPath(name + separator + property.getName(),
				getDisplayName() + separator + property.getDisplayName());
		proppertyPath.getExcludes().addAll(getExcludes());
		return proppertyPath;
	}

}
