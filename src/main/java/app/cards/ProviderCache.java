package app.cards;

/**
 * Wraps a factory so that it is called once and its value is kept for every later get().
 */
public final class ProviderCache<T> implements ValueProvider<T> {

    private final ValueFactory<T> factory;
    private volatile T instance;

    private ProviderCache(ValueFactory<T> factory) {
        this.factory = factory;
    }

    public static <T> ValueProvider<T> wrap(ValueFactory<T> factory) {
        return new ProviderCache<>(factory);
    }

    @Override
    public T get() {
        T result = instance;
        if (result == null) {
            synchronized (this) {
                result = instance;
                if (result == null) {
                    result = factory.get();
                    instance = result;
                }
            }
        }
        return result;
    }
}
