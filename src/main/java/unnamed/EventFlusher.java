package unnamed;

public interface EventFlusher {
    void flush(FlushListener listener);
}
