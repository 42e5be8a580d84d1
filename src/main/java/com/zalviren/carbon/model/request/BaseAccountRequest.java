/*
 * Request body with a detail string and a type id. Gson writes detail under its field name and
 * typeId as type_id.
 */
package com.zalviren.carbon.model.request;

import com.google.gson.annotations.SerializedName;

public class BaseAccountRequest {
    private String detail;
    @SerializedName("type_id")
    private int typeId;

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }
}
