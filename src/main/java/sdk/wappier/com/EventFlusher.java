/*
 * A flush that reports its end through the listener it is given.
 */
package sdk.wappier.com;

public interface EventFlusher {
    void flush(FlushListener listener);
}
