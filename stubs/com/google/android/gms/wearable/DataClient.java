// Stand-in for Google Play services' DataClient: keeps the data items put, by URI, on this device's
// node (no watch is reachable here), and reads assets' bytes.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataClient {

    /** This device's node id, the host of the URIs of the items it puts. */
    public static final String LOCAL_NODE_ID = "local";

    private static final Map<Uri, DataItem> ITEMS = new LinkedHashMap<>();

    DataClient() {
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        final Uri uri = request.getUri().buildUpon().encodedAuthority(LOCAL_NODE_ID).build();
        final byte[] data = request.getData() != null ? request.getData().clone() : null;
        DataItem item = new DataItem() {
            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public byte[] getData() {
                return data;
            }
        };
        synchronized (ITEMS) {
            ITEMS.put(uri, item);
        }
        TaskCompletionSource<DataItem> source = new TaskCompletionSource<>();
        source.setResult(item);
        return source.getTask();
    }

    /** The items kept, oldest first. */
    public Task<List<DataItem>> getDataItems() {
        TaskCompletionSource<List<DataItem>> source = new TaskCompletionSource<>();
        synchronized (ITEMS) {
            source.setResult(new ArrayList<>(ITEMS.values()));
        }
        return source.getTask();
    }

    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        TaskCompletionSource<GetFdForAssetResponse> source = new TaskCompletionSource<>();
        if (asset != null && asset.getData() != null) {
            source.setResult(new GetFdForAssetResponse(asset.getData()));
        } else {
            source.setException(new ApiException(new Status(CommonStatusCodes.ERROR, "asset has no data")));
        }
        return source.getTask();
    }

    public static class GetFdForAssetResponse {
        private final byte[] data;

        GetFdForAssetResponse(byte[] data) {
            this.data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }
}
