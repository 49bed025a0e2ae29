// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry here serves:
// the state of a device connection.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    DEAD,
    CLOSED,
    UNRECOGNIZED
}
