package app.cards;

/**
 * Sets the dependencies of an existing instance.
 */
public interface Injector<T> {
    void inject(T instance);
}
