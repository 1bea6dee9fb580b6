/*
 * Stand-in for a minified internal of the tasks library that can't be had: a success listener.
 */
package f3;

public interface c_2 {
    void onSuccess(Object result);
}
