package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.QrItemJsonApi;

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

    public static QrItem fromJsonApi(QrItemJsonApi jsonApi) {
        if (jsonApi == null) return null;
        QrItem qrItem = new QrItem();
        qrItem.id = JsonApiIds.idOf(jsonApi);
        qrItem.componentId = jsonApi.getComponentId();
        qrItem.code = jsonApi.getCode();
        return qrItem;
    }

    public String getCode() {
        return code;
    }

    /** The QR code of the code, a PNG in Base64. */
    public String getQrImage() {
        return qrImage;
    }

    public void setQrImage(String qrImage) {
        this.qrImage = qrImage;
    }
}
