/*
 * Package-level annotation, kept at runtime and readable by reflection on the package, that groups
 * several ConverterSpec entries.
 */
package app.convert;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConverterContainer {
    public ConverterSpec[] value();
}
