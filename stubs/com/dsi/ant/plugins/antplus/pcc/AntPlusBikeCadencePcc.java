// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry here serves:
// the bike cadence sensor connection: its search and the cadence event the code subscribes to.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc {
    private ICalculatedCadenceReceiver calculatedCadenceReceiver;

    private AntPlusBikeCadencePcc(int antDeviceNumber, String deviceName) {
        super(antDeviceNumber, deviceName);
    }

    public interface ICalculatedCadenceReceiver {
        void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
    }

    public static AsyncScanController<AntPlusBikeCadencePcc> requestAsyncScanController(Context context,
            int searchProximityThreshold, IBikeSpdCadAsyncScanResultReceiver scanResultReceiver) {
        return requestAsyncScan(context, wrap(scanResultReceiver));
    }

    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
        this.calculatedCadenceReceiver = receiver;
    }
}
