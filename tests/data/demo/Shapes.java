/*
 * Test input that gathers the declaration forms the tests expect in reflected sources: a bounded
 * generic class, constants of several kinds, members of each visibility, varargs and generic
 * methods, nested, inner and enum types, and an annotation with defaults applied to two
 * interfaces.
 */
package demo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class Shapes<T extends Number> implements Comparable<Shapes<T>> {
    public static final int COUNT = 3;
    public static final String NAME = "sha\"pe\n";
    public static final int[] ARR = {1, 2};
    public static final int[] ZERO = new int[5];
    protected List<? extends T> items;
    int pkg;
    private long hidden;

    public Shapes(T first, String... more) { }
    public <R extends Comparable<R>> R pick(R a, R b) throws java.io.IOException { return a; }
    public int compareTo(Shapes<T> o) { return 0; }

    public static class Nested { }
    public class Inner { public Inner(int x) { } }

    public enum Color { RED, BLUE { public String toString() { return "b"; } } }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Marker { short[] levels() default {1}; int priority() default 5; String value() default "none"; }

    @Marker(value = "tag", levels = {4, 5}, priority = 9)
    public interface Tagged { void tag(); }

    /**
     * The levels here equal the default, so the printed annotation leaves them out.
     */
    @Marker(value = "same", levels = {1})
    public interface Plain { }
}
