// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry here serves:
// a search for devices of one kind that reports what it finds, or why it stopped, through the
// code's receiver on the main thread. Without ANT services or radio the search stops at once
// with that reason; with them it runs and, no ANT device being in reach here, finds nothing.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public class AsyncScanController<T extends AntPluginPcc> {
    private final Context context;
    private final IAsyncScanResultReceiver scanReceiver;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface IAsyncScanResultReceiver {
        void onSearchStopped(RequestAccessResult reasonStopped);

        void onSearchResult(AsyncScanResultDeviceInfo deviceFound);
    }

    /** A device a search found. */
    public static class AsyncScanResultDeviceInfo {
        private final int antDeviceNumber;
        private final String deviceDisplayName;
        private final boolean alreadyConnected;

        public AsyncScanResultDeviceInfo(int antDeviceNumber, String deviceDisplayName, boolean alreadyConnected) {
            this.antDeviceNumber = antDeviceNumber;
            this.deviceDisplayName = deviceDisplayName;
            this.alreadyConnected = alreadyConnected;
        }

        public int getAntDeviceNumber() {
            return antDeviceNumber;
        }

        public String getDeviceDisplayName() {
            return deviceDisplayName;
        }

        public boolean isAlreadyConnected() {
            return alreadyConnected;
        }
    }

    AsyncScanController(Context context, IAsyncScanResultReceiver scanReceiver) {
        this.context = context.getApplicationContext();
        this.scanReceiver = scanReceiver;
        final RequestAccessResult unavailable = AntPluginPcc.checkAntAvailable(this.context);
        if (unavailable != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scanReceiver.onSearchStopped(unavailable);
                }
            });
        }
    }

    /**
     * Asks for the device a search found. The device is out of reach here, so the request ends
     * with a search timeout unless the ANT services or radio are missing.
     */
    public PccReleaseHandle<T> requestDeviceAccess(AsyncScanResultDeviceInfo deviceToConnectTo,
            final AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver,
            AntPluginPcc.IDeviceStateChangeReceiver stateReceiver) {
        RequestAccessResult unavailable = AntPluginPcc.checkAntAvailable(context);
        final RequestAccessResult result = unavailable != null ? unavailable : RequestAccessResult.SEARCH_TIMEOUT;
        handler.post(new Runnable() {
            @Override
            public void run() {
                resultReceiver.onResultReceived(null, result, DeviceState.DEAD);
            }
        });
        return new PccReleaseHandle<T>();
    }

    /** Ends the search: reports not yet delivered are dropped. */
    public void closeScanController() {
        handler.removeCallbacksAndMessages(null);
    }
}
