/*
 * Runtime marker making the generated JavaScript function return the Promise built by
 * NativeWrapper._buildPromise, documented as Promise.
 */
package com.bravera.bravera.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterfaceMethodPromiseable {
}
