/*
 * A bean filled through setters. Its value is an untyped Object, and nothing here checks that it
 * matches type. The register test declares "color" as STRING, sets "red", and sees it sent as
 * {"color":"red"}.
 */
package model;

/**
 * A declared app preference: its key, label, type and stored value.
 */
public class PreferenceDeclaration {

    /**
     * The three value kinds a declaration can name.
     */
    public enum Type {
        STRING, NUMBER, BOOLEAN
    }

    private String key;
    private String label;
    private Object value;
    private Type type;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
