/*
 * A callback with no arguments, run when a flush has ended.
 */
package sdk.wappier.com;

public interface FlushListener {
    void onFlushed();
}
