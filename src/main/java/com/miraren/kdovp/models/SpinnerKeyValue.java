package com.miraren.kdovp.models;

/**
 * An id/name pair shown in a spinner: the adapter displays toString(), which is the name, and
 * ArrayAdapter.getPosition finds an item through equals, which compares both parts.
 */
public class SpinnerKeyValue {
    private String id = "";
    private String name = "";

    public SpinnerKeyValue() {
    }

    public SpinnerKeyValue(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SpinnerKeyValue)) return false;
        SpinnerKeyValue other = (SpinnerKeyValue) o;
        return (id == null ? other.id == null : id.equals(other.id))
                && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return (id == null ? 0 : id.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
    }
}
