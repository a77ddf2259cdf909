// Stand-in for the Kingdee Cosmic platform's MetaCategory: the kind of a design-time metadata object.
package kd.bos.metadata.dao;

public enum MetaCategory {

    /** An entity (its rows are listed in bos_entityobject: id, number). */
    Entity("bos_entityobject"),
    /** A form (its rows are listed in bos_formmeta: id, number). */
    Form("bos_formmeta");

    private final String listEntity;

    MetaCategory(String listEntity) {
        this.listEntity = listEntity;
    }

    /** The store entity that lists the metadata objects of this kind. */
    public String getListEntity() {
        return listEntity;
    }
}
