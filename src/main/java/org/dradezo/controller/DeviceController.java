/*
 * Holds one process-wide registration flag in a lazily built singleton; NodeController sets it on
 * register and unregister and passes it into every status reply.
 */
package org.dradezo.controller;

public class DeviceController {
	
    private boolean registered;

    public static DeviceController getInstance() {
        return DeviceControllerHolder.INSTANCE;
    }

    private static class DeviceControllerHolder {
        private static final DeviceController INSTANCE = new DeviceController();
    }

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}
	
}
