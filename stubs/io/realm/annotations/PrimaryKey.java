/*
 * Stands in for the Realm database's io.realm.annotations.PrimaryKey (Realm is served by no
 * registry here). Kept at run time: the replacement in io.realm finds a class's key by reflection.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
