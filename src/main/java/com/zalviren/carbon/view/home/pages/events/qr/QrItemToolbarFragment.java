/*
 * Shows the QR image stored for one component and lets the user share it. Builder.build passes the
 * event and component ids to setIds, and willSaveVariables carries them across recreation.
 * onViewCreated reads the component and its QrItem from Realm, decodes the Base64 text into
 * qrImage and draws it. The share button is enabled only when that decode produced bytes. shareQr
 * writes those bytes to a cache file, exposes the file through a FileProvider URI, starts a
 * chooser and then records the share in telemetry.
 */
package com.zalviren.carbon.view.home.pages.events.qr;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.QrItem;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;
import com.zalviren.carbon.view.home.pages.events.landing.LandingToolbarFragment;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

/**
 * The user's QR code of a QR component (type 13), the image getQrItem stored; Share hands the
 * image to another app.
 */
public class QrItemToolbarFragment extends LandingToolbarFragment<BaseToolbarFragmentView, Object> implements BaseToolbarFragmentView {

    /**
     * Filled by initDagger from the event landing subcomponent; in the code shown, only shareQr
     * reads it.
     */
    @Inject
    protected CarbonTelemetryListener telemetry;

    private long eventId;
    private long componentId;
    /**
     * Raw image bytes, null until onViewCreated finds a QrItem with an image. shareQr writes
     * exactly these bytes. While the field is null, the share button stays disabled.
     */
    private byte[] qrImage;

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_qr_item_toolbar;
    }

    @Override
    protected Object initPresenter() {
        // No presenter: this fragment reads Realm itself.
        return null;
    }

    @Override
    protected BaseToolbarFragmentView initBaseView() {
        return this;
    }

    @Override
    protected void initDagger() {
        super.initDagger();
        // Runs after the base class's own injection and fills telemetry.
        EventLandingFragment.getEventLandingSubComponent().inject(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // try-with-resources closes this Realm when the block ends. Only the detached Component
        // copy and the decoded bytes are used after that; the QrItem is a live object read inside
        // the block.
        try (Realm realm = Realm.getDefaultInstance()) {
            // componentId comes from setIds or from restored variables. If no component is stored
            // under that id, the toolbar title is left unchanged.
            final Component component = RealmInteractorImpl.getAndCopyFromRealmById(realm, Component.class, componentId);
            if (component != null) {
                setToolbarTitle(component.getName());
            }
            // Takes the first QrItem whose componentId field matches. If there is none, nothing is
            // drawn and the share button stays disabled.
            final QrItem qrItem = realm.where(QrItem.class).equalTo("componentId", componentId).findFirst();
            if (qrItem != null && qrItem.getQrImage() != null) {
                // Decodes the stored Base64 text once and keeps the raw bytes in the field, so
                // shareQr can write them without decoding again.
                qrImage = Base64.decode(qrItem.getQrImage(), Base64.DEFAULT);
                ((ImageView) view.findViewById(R.id.image_qr)).setImageBitmap(BitmapFactory.decodeByteArray(qrImage, 0, qrImage.length));
            }
        }
        // The enabled state follows qrImage, so a component with no stored image shows a disabled
        // share button.
        view.findViewById(R.id.button_share_qr).setEnabled(qrImage != null);
        view.findViewById(R.id.button_share_qr).setOnClickListener(v -> shareQr());
    }

    private void shareQr() {
        // The path is always the same, so each share overwrites the previous file instead of
        // adding another.
        final File file = new File(requireContext().getCacheDir(), "shared/qr.png");
        // Creates the shared folder under the cache dir on first use. Without it, opening the
        // stream fails and the catch below shows the error.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(qrImage);
        } catch (IOException e) {
            // A failed write shows a retry message and returns before any URI, chooser or
            // telemetry call is made.
            showSnackbarError(R.string.please_try_again);
            return;
        }
        // getUriForFile turns the cache file into a content URI. The authority string has to match
        // a FileProvider declared for the app, or the call throws.
        final Uri uri = FileProvider.getUriForFile(requireContext(), "com.zalviren.carbon.files", file);
        // FLAG_GRANT_READ_URI_PERMISSION lets whichever app the user picks read the content URI.
        // Without it, that app could not open the stream.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), getString(R.string.qr_item_share)));
        // Recorded as soon as the chooser is started, whether or not the user then picks a target.
        telemetry.trackQrShare(eventId, componentId);
    }

    /**
     * Builder.build calls this on the new instance; the ids are stored as given, with no check.
     */
    protected void setIds(long eventId, long componentId) {
        this.eventId = eventId;
        this.componentId = componentId;
    }

    /** What the builder set comes back when the system recreates this screen. */
    @Override
    protected List<VariableHolder> willSaveVariables() {
        List<VariableHolder> result = super.willSaveVariables();
        // Each holder pairs the current value with a setter. The restored value arrives as an
        // Object and is unboxed back to long.
        result.add(new VariableHolder(eventId, value -> eventId = (long) value));
        result.add(new VariableHolder(componentId, value -> componentId = (long) value));
        return result;
    }

    /**
     * Collects the ids through chained calls before build. Any id that is never set stays 0.
     */
    public static class Builder extends BaseFragment.CoreBuilder<Builder, QrItemToolbarFragment> {

        private long eventId;
        private long componentId;

        public Builder eventId(long eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder componentId(long componentId) {
            this.componentId = componentId;
            return this;
        }

        @Override
        protected Class<QrItemToolbarFragment> initClass() {
            return QrItemToolbarFragment.class;
        }

        @Override
        public QrItemToolbarFragment build() {
            // super.build creates the instance of initClass, and setIds then copies the collected
            // ids onto it.
            final QrItemToolbarFragment result = super.build();
            result.setIds(eventId, componentId);
            return result;
        }
    }
}
