// Stand-in for the Kingdee Cosmic platform's StringMetadataBuilder: the OLAP reader presents dimension members as their number strings.
package kd.bos.olap.metadata;

public class StringMetadataBuilder {

    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }

    /** A dimension member as the reader hands it out: its number as a string. */
    public Object buildMemberValue(Object member) {
        return member == null ? null : member.toString();
    }
}
