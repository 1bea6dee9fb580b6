/*
 * Stand-in for a minified internal of the tasks library that can't be had: a failure listener.
 */
package f3;

public interface b_2 {
    void onFailure(Exception e);
}
