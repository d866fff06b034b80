/*
 * Realm record for a typed key-value store whose primary key is built from its type and key.
 * Setting the type or key recomputes the id once both are present. The static helpers build an id
 * from a type and key, or split one back into its parts. Each part is wrapped in quotes, and inner
 * double quotes are escaped so both parts can be recovered.
 */
package com.bravera.bravera.data;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass
public class LocalStorageItem extends RealmObject {

    @PrimaryKey
    @Required
    private String id;
    @Required
    private String key;
    @Required
    private String type;
    @Required
    private String value;



    public LocalStorageItem() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
        this.updateId();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
        this.updateId();
    }

    /**
     * Leaves the id untouched until both type and key are set, so setType and setKey can be called
     * in either order.
     */
    public void updateId() {
        if (this.getType() != null && this.getKey() != null) {
            this.setId(LocalStorageItem.generateId(this.getType(), this.getKey()));
        }
    }

    /**
     * Example: type podData and key abc give "podData"-"abc", each part quoted and joined by a
     * hyphen; a double quote inside a part is written with a backslash before it.
     */
    public static String generateId(String type, String key) {
        if (type == null || key == null) return null;

        return "\"" + type.replaceAll("\"", "\\\\\"") + "\"" + "-" + "\"" + key.replaceAll("\"", "\\\\\"") + "\"";
    }

    /**
     * Splitting "podData"-"abc" on the quote-hyphen-quote sequence gives "podData and abc"; the
     * leading quote is dropped here and escaped quotes are restored.
     */
    public static String generateTypeFromId(String id) {
        if (id == null) return null;

        String typeKeySeparatedString = id.split("\"-\"")[0];
        return typeKeySeparatedString.substring(1, typeKeySeparatedString.length()).replaceAll("\\\\\"", "\"");
    }

    public static String generateKeyFromId(String id) {
        if (id == null) return null;

        String typeKeySeparatedString = id.split("\"-\"")[1];
        return typeKeySeparatedString.substring(0, typeKeySeparatedString.length()-1).replaceAll("\\\\\"", "\"");
    }

}
