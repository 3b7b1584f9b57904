/*
 * Stand-in for the Fabric SDK (not served here): io.fabric.sdk.android.Kit, the type of the
 * kits handed to Fabric.with. A kit only names itself.
 */
package io.fabric.sdk.android;

public abstract class Kit {

    public abstract String getIdentifier();
}
