/*
 * Runs BoundedPool's pop and push under one private lock, so two threads never change the slots or
 * size at the same time.
 */
package net.midanex.sdk.camera;

public class SynchronizedPool<T> extends BoundedPool<T> {
    private final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public T pop() {
        synchronized(this.lock) {
            return super.pop();
        }
    }

    @Override
    public boolean push(T instance) {
        synchronized(this.lock) {
            return super.push(instance);
        }
    }
}
