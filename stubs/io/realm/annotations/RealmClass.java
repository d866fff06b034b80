/*
 * Stands in for the Realm database's io.realm.annotations.RealmClass (Realm is served by no
 * registry here). Marks a class stored by the replacement in io.realm; kept at run time.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
}
