/*
 * Sends the same request as BroadcastRegister, with the same timeouts and logging, to
 * unregisterNode.view.
 */
package org.dradezo.service.network;

/**
 * Tells the server that DradezoUrl's settings name that this node is gone.
 */
public class BroadcastUnregister extends BroadcastRegister {

    public BroadcastUnregister() {
        super("unregisterNode.view");
    }
}
