/*
 * Generic pool type with no members; BoundedPool implements it.
 */
package net.midanex.sdk.camera;

public interface Pool<T> {
}
