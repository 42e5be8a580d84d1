package com.zalviren.carbon.model.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The code of a QR component and its image (a Base64 bitmap made from the code).
 */
public class QrItem extends RealmObject {

    @PrimaryKey
    private long id;
    private long componentId;
    private String code;
    private String qrImage;

    public QrItem() {
    }

    public String getCode() {
        return code;
    }

    public void setQrImage(String qrImage) {
        this.qrImage = qrImage;
    }
}
