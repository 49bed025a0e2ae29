// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry here serves:
// the heart-rate monitor connection: its search and the data events the code subscribes to.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc {
    private IHeartRateDataReceiver heartRateDataReceiver;
    private IPage4AddtDataReceiver page4AddtDataReceiver;
    private ICalculatedRrIntervalReceiver calculatedRrIntervalReceiver;

    private AntPlusHeartRatePcc(int antDeviceNumber, String deviceName) {
        super(antDeviceNumber, deviceName);
    }

    public enum DataState {
        ZERO_DETECTED
    }

    public enum RrFlag {
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    public interface IPage4AddtDataReceiver {
        void onNewPage4AddtData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                int manufacturerSpecificByte, BigDecimal previousHeartBeatEventTime);
    }

    public interface ICalculatedRrIntervalReceiver {
        void onNewCalculatedRrInterval(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                       BigDecimal calculatedRrInterval, RrFlag rrFlag);
    }

    /**
     * This stub ignores the proximity threshold; the library uses it to limit the search to nearby
     * devices.
     */
    public static AsyncScanController<AntPlusHeartRatePcc> requestAsyncScanController(Context context,
            int searchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver scanResultReceiver) {
        return requestAsyncScan(context, scanResultReceiver);
    }

    /**
     * In this stub, subscribing only stores the receiver and nothing ever calls it, while the
     * library delivers each new reading to it.
     */
    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        this.heartRateDataReceiver = receiver;
    }

    public void subscribePage4AddtDataEvent(IPage4AddtDataReceiver receiver) {
        this.page4AddtDataReceiver = receiver;
    }

    public void subscribeCalculatedRrIntervalEvent(ICalculatedRrIntervalReceiver receiver) {
        this.calculatedRrIntervalReceiver = receiver;
    }
}
