// Stand-in for Google Play services' OnFailureListener: called when a Task completes.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
