/*
 * Test input whose superclass and interfaces come from outside its package.
 */
package ext;

public class Sub extends demo.Keywords implements java.util.RandomAccess, Cloneable {
    public java.util.List<String> names;
}
