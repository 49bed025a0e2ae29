// Stand-in for Google Play services' PutDataMapRequest: a DataMap to be put as a data item.
package com.google.android.gms.wearable;

public class PutDataMapRequest {

    private final PutDataRequest request;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(PutDataRequest request) {
        this.request = request;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(PutDataRequest.create(path));
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return request.setData(dataMap.toByteArray());
    }
}
