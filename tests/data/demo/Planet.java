/*
 * Test input: an enum whose constants pass constructor arguments to private fields.
 */
package demo;

public enum Planet {
    MERCURY(3.5e23, 2), VENUS(4.5e24, 6);
    private final double mass;
    private final int radius;
    Planet(double mass, int radius) { this.mass = mass; this.radius = radius; }
}
