// Stand-in for the Kingdee Cosmic platform's OrmLocaleValue: the value of a multi-language text field of an entity
// (a text per language).
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
