/* Stand-in for the hamsandwich matcher library (not served by the registry), written from its callers. */
package org.hamsandwich.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a static method that builds a matcher. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HamSandwichFactory {
}
