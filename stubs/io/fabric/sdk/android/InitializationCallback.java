// Stand-in for Fabric's initialization callback (not served): told once whether the kits started.
package io.fabric.sdk.android;

public interface InitializationCallback<T> {
    void success(T fabric);

    void failure(Exception e);
}
