package unnamed;

public interface FlushListener {
    void onFlushed();
}
