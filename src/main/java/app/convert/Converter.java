/*
 * Declares a two-way conversion between a value type and a bound type, where either direction may
 * throw any exception.
 */
package app.convert;

public abstract class Converter<ValueType, BoundType> {

    protected Converter() {
    }

    public abstract ValueType toValue(BoundType object) throws Exception;

    public abstract BoundType toBound(ValueType value) throws Exception;

}
