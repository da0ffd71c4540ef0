// Stand-in for Fabric's Kit (a part of the SDK handed to Fabric.with), written for this project.
package io.fabric.sdk.android;

public abstract class Kit {
}
