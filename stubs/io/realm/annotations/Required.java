/*
 * Stands in for the Realm database's io.realm.annotations.Required (Realm is served by no
 * registry here). Kept at run time: the replacement in io.realm refuses null in such a field.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Required {
}
