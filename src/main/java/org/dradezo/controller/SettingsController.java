/*
 * Provides one shared instance through a nested holder class, built on the first getInstance call,
 * which owns a NetworkService created with it.
 */
package org.dradezo.controller;

import org.dradezo.service.NetworkService;

public class SettingsController {
    NetworkService networkService = new NetworkService();

    public static SettingsController getInstance() {
        return SettingsControllerHolder.INSTANCE;
    }

    private static class SettingsControllerHolder {
        private static final SettingsController INSTANCE = new SettingsController();
    }


}
