// Stand-in for Fabric's Kit, for this project's build and Robolectric runs: it does nothing but let the calls run.
package io.fabric.sdk.android;

public abstract class Kit {
}
