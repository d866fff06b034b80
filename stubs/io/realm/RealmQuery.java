/*
 * Stands in for the Realm database's io.realm.RealmQuery (Realm is served by no registry here):
 * conditions on String fields, all of which must hold (case-sensitive), evaluated when a find or
 * count runs, over the rows the Realm sees then (a migration's DynamicRealm, or a typed Realm).
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final RealmFile.Table dynamicTable;
    private final List<Predicate<String>> conditions = new ArrayList<>();
    private final List<String> conditionFields = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        this.dynamicTable = null;
    }

    RealmQuery(RealmFile.Table dynamicTable) {
        this.realm = null;
        this.clazz = null;
        this.dynamicTable = dynamicTable;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return add(fieldName, fieldValue -> fieldValue != null && fieldValue.startsWith(value));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return add(fieldName, fieldValue -> fieldValue != null && fieldValue.contains(value));
    }

    public RealmResults<E> findAll() {
        RealmFile.Table table = table();
        List<E> found = new ArrayList<>();
        for (Map<String, String> row : table.rows) {
            if (matches(row)) {
                found.add(wrap(table, row));
            }
        }
        // The list is filled once here and never changes afterwards, unlike Realm, whose results
        // are live and reflect later writes to the matching rows.
        return new RealmResults<>(realm, found);
    }

    public E findFirst() {
        RealmFile.Table table = table();
        for (Map<String, String> row : table.rows) {
            if (matches(row)) {
                return wrap(table, row);
            }
        }
        return null;
    }

    public long count() {
        long count = 0;
        for (Map<String, String> row : table().rows) {
            if (matches(row)) {
                count++;
            }
        }
        return count;
    }

    private RealmQuery<E> add(String fieldName, Predicate<String> condition) {
        RealmFile.Table table = table();
        if (!table.fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + table.name + "'.");
        }
        conditionFields.add(fieldName);
        conditions.add(condition);
        return this;
    }

    private RealmFile.Table table() {
        return realm != null ? realm.table(clazz, false) : dynamicTable;
    }

    private boolean matches(Map<String, String> row) {
        for (int i = 0; i < conditions.size(); i++) {
            if (!conditions.get(i).test(row.get(conditionFields.get(i)))) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private E wrap(RealmFile.Table table, Map<String, String> row) {
        return realm != null ? realm.toObject(clazz, row) : (E) new DynamicRealmObject(table, row);
    }
}
