// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry here serves:
// the base of the device connections (PCCs). The ANT+ radio is a device: this machine has
// none. Before any search or access the system is asked, as the plugin does, whether the ANT
// services are installed and an ANT radio is present; the answer goes back through the code's
// own callbacks.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public abstract class AntPluginPcc {
    static final String RADIO_SERVICE_PACKAGE = "com.dsi.ant.service.socket";
    static final String RADIO_SERVICE_NAME = "ANT Radio Service";
    static final String PLUGINS_PACKAGE = "com.dsi.ant.plugins.antplus";
    static final String PLUGINS_NAME = "ANT+ Plugins Service";
    static final String RADIO_FEATURE = "com.dsi.ant.antradio_library";

    private static String missingDependencyName;
    private static String missingDependencyPackageName;

    protected final int antDeviceNumber;
    protected final String deviceName;

    protected AntPluginPcc(int antDeviceNumber, String deviceName) {
        this.antDeviceNumber = antDeviceNumber;
        this.deviceName = deviceName;
    }

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public static String getMissingDependencyName() {
        return missingDependencyName;
    }

    public static String getMissingDependencyPackageName() {
        return missingDependencyPackageName;
    }

    /** The version code of the installed ANT+ plugins, or -1 when they are not installed. */
    public static int getInstalledPluginsVersionNumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(PLUGINS_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** Starts a search for devices of the calling profile. */
    protected static <T extends AntPluginPcc> AsyncScanController<T> requestAsyncScan(Context context,
            AsyncScanController.IAsyncScanResultReceiver scanReceiver) {
        return new AsyncScanController<T>(context, scanReceiver);
    }

    /**
     * What stops a search or an access before it starts: a missing ANT service (its name and
     * package are kept for getMissingDependencyName), or no ANT radio. Null when nothing does.
     */
    static RequestAccessResult checkAntAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        String[][] dependencies = {{RADIO_SERVICE_PACKAGE, RADIO_SERVICE_NAME}, {PLUGINS_PACKAGE, PLUGINS_NAME}};
        for (String[] dependency : dependencies) {
            try {
                pm.getPackageInfo(dependency[0], 0);
            } catch (PackageManager.NameNotFoundException e) {
                missingDependencyPackageName = dependency[0];
                missingDependencyName = dependency[1];
                return RequestAccessResult.DEPENDENCY_NOT_INSTALLED;
            }
        }
        if (!pm.hasSystemFeature(RADIO_FEATURE)) {
            return RequestAccessResult.ADAPTER_NOT_DETECTED;
        }
        return null;
    }
}
