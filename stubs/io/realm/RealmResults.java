/*
 * Stands in for the Realm database's io.realm.RealmResults (Realm is served by no registry here):
 * a snapshot of the objects a query found, so rows may be deleted while iterating it.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> items;

    RealmResults(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** Deletes the rows of every object found that is still stored; must run inside a write. */
    public boolean deleteAllFromRealm() {
        boolean deleted = false;
        for (E item : items) {
            deleted |= realm.delete((RealmObject) item, false);
        }
        return deleted;
    }
}
