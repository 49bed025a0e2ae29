// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry here serves:
// what bike speed and cadence connections share: their search, whose results wrap the common
// device info.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public abstract class AntPlusBikeSpdCadCommonPcc extends AntPlusLegacyCommonPcc {

    protected AntPlusBikeSpdCadCommonPcc(int antDeviceNumber, String deviceName) {
        super(antDeviceNumber, deviceName);
    }

    public interface IBikeSpdCadAsyncScanResultReceiver {
        void onSearchStopped(RequestAccessResult reasonStopped);

        void onSearchResult(BikeSpdCadAsyncScanResultDeviceInfo deviceFound);
    }

    /** A bike sensor a search found. */
    public static class BikeSpdCadAsyncScanResultDeviceInfo {
        public final AsyncScanController.AsyncScanResultDeviceInfo resultInfo;

        public BikeSpdCadAsyncScanResultDeviceInfo(AsyncScanController.AsyncScanResultDeviceInfo resultInfo) {
            this.resultInfo = resultInfo;
        }
    }

    /** Hands the common search's results on as bike sensor results. */
    protected static AsyncScanController.IAsyncScanResultReceiver wrap(final IBikeSpdCadAsyncScanResultReceiver receiver) {
        return new AsyncScanController.IAsyncScanResultReceiver() {
            @Override
            public void onSearchStopped(RequestAccessResult reasonStopped) {
                receiver.onSearchStopped(reasonStopped);
            }

            @Override
            public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
                receiver.onSearchResult(new BikeSpdCadAsyncScanResultDeviceInfo(deviceFound));
            }
        };
    }
}
