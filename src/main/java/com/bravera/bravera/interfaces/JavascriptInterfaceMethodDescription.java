/*
 * Runtime method annotation whose args, body and ret strings NativeWrapperBuilder turns into the
 * JSDoc block and parameter names of a generated JavaScript function.
 */
package com.bravera.bravera.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterfaceMethodDescription {

    String[] args() default { };

    String body() default "";

    String ret() default "";
}
