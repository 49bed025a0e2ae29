// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry here serves:
// the handle an access request returns, through which the device would be released.
package com.dsi.ant.plugins.antplus.pccbase;

public class PccReleaseHandle<T extends AntPluginPcc> {

    PccReleaseHandle() {
    }

    /** Releases the device; no device is held here, so nothing is left to free. */
    public void close() {
    }
}
