// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry here serves:
// the connections of the older ANT+ device profiles, with their version and model event.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {
    protected IVersionAndModelReceiver versionAndModelReceiver;

    protected AntPlusLegacyCommonPcc(int antDeviceNumber, String deviceName) {
        super(antDeviceNumber, deviceName);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion,
                                  int softwareVersion, int modelNumber);
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
        this.versionAndModelReceiver = receiver;
    }
}
