/*
 * Reports the node's version constant; SettingsService writes it under the "version" key.
 */
package org.dradezo.service;

import org.dradezo.controller.NodeController;

public class VersionService {

    public String getLocalVersion() {
        return NodeController.SRV_VERSION;
    }
}
