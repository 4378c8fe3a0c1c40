// Stand-in for the platform's multi-language field value: the one text under every language.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String value) {
        super(value);
    }

    public String get(String lang) {
        return getLocaleValue();
    }
}
