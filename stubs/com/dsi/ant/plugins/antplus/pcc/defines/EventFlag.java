// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry here serves:
// flags that come with a data event (the code only passes the set on).
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
}
