// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry here serves:
// the outcome of an access request or a stopped search.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
    SUCCESS,
    USER_CANCELLED,
    CHANNEL_NOT_AVAILABLE,
    OTHER_FAILURE,
    DEPENDENCY_NOT_INSTALLED,
    SEARCH_TIMEOUT,
    BAD_PARAMS,
    ADAPTER_NOT_DETECTED,
    UNRECOGNIZED
}
