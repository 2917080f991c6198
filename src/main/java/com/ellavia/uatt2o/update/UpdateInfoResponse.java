/*
 * Gson target for the version response, mapping latest_version and force_update; fields absent
 * from the JSON stay null and false.
 */
package com.ellavia.uatt2o.update;

import com.google.gson.annotations.SerializedName;

public class UpdateInfoResponse {

    @SerializedName("latest_version")
    private String latestVersion;

    @SerializedName("force_update")
    private boolean forceUpdate;

    public String getLatestVersion() {
        return latestVersion;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

}
