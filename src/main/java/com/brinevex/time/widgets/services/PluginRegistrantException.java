/*
 * Unchecked exception whose message says that no plugin registrant callback was set before use.
 */
package com.brinevex.time.widgets.services;

@SuppressWarnings("serial")
class PluginRegistrantException extends RuntimeException {

    public PluginRegistrantException() {
        super(
                "PluginRegistrantCallback is not set. Did you forget to call"
                        + " AlarmService.setPluginRegistrant? See the README for instructions.");
    }
}
