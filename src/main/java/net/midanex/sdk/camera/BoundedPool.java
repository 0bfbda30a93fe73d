/*
 * Holds up to a fixed number of reusable objects in an array used as a stack. push stores at index
 * size and pop takes back the most recently pushed object, so reuse is last in, first out.
 */
package net.midanex.sdk.camera;

public class BoundedPool<T> implements Pool<T> {
    private final Object[] items;
    private int size;

    public BoundedPool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        } else {
            this.items = new Object[maxPoolSize];
        }
    }

    /**
     * Compares by identity, not equals, and scans only the filled slots.
     */
    private boolean contains(T element) {
        for(int i = 0; i < this.size; ++i) {
            if (this.items[i] == element) {
                return true;
            }
        }

        return false;
    }

    public T pop() {
        if (this.size > 0) {
            int lastIndex = this.size - 1;
            Object instance = this.items[lastIndex];
            // Clearing the slot drops the pool's reference to the object it hands out.
            this.items[lastIndex] = null;
            --this.size;
            return (T) instance;
        } else {
            return null;
        }
    }

    /**
     * A full pool returns false and leaves the instance with the caller, while pushing an instance
     * already held throws.
     */
    public boolean push(T instance) {
        if (this.contains(instance)) {
            throw new IllegalStateException("Already in the pool!");
        } else if (this.size < this.items.length) {
            this.items[this.size] = instance;
            ++this.size;
            return true;
        } else {
            return false;
        }
    }
}
