/*
 * Function from T to R whose apply may throw checked exceptions.
 */
package by.dalbera.util;

@FunctionalInterface
public interface CheckedFunction<T, R> {

    R apply(T t) throws Exception;
}
