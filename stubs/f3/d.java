/*
 * Stand-in for a minified internal of the tasks library that can't be had: a task, whose d() is its
 * result.
 */
package f3;

public interface d {
    Object d();
}
