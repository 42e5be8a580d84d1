/*
 * Uploads a local chat attachment to Firebase Storage and emits its download URL as an RxJava
 * Single. The path and File overloads only convert their input and delegate, so all work happens
 * in the Uri overload. That overload builds metadata holding the member uid list and, when one is
 * found, the MIME type. It picks a video or image folder from type, uploads, then chains to
 * getDownloadUrl. References are rebuilt from FirebaseStorage.getInstance() on every call, nested
 * as root, "chat", media folder, conversation path, then file name.
 */
package com.zalviren.carbon.provider.manager.firebase.storage;

import android.net.Uri;

import com.zalviren.carbon.R;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.utils.FileUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;

import io.reactivex.Single;

import java.io.File;
import java.util.List;
import java.util.Objects;

public class FirebaseStorageInteractorImpl implements FirebaseStorageInteractor {

    ///////////////////////////////////////////////////////////////////////////
    // Storage References
    ///////////////////////////////////////////////////////////////////////////

    private FirebaseStorage getStorage() {
        return FirebaseStorage.getInstance();
    }

    private StorageReference getRootRef() {
        // The root folder name comes from a string resource, so changing that resource moves the
        // location of every chat upload.
        String ref = ResourceHelper.getString(
                R.string.realtime_database_ref
        );
        return getStorage().getReference(ref);
    }

    private StorageReference getChatRootRef() {
        return getRootRef().child("chat");
    }

    private StorageReference getChatVideosRef() {
        return getChatRootRef().child("videos");
    }

    private StorageReference getChatImagesRef() {
        return getChatRootRef().child("images");
    }

    /**
     * Builds root/chat/videos, then the conversation segment, then the file name;
     * getChatImageFileRef differs only in the media folder.
     */
    private StorageReference getChatVideoFileRef(String fileName, String conversationId) {
        String conversationSpecificPath;
        conversationSpecificPath = getConversationSpecificPath(conversationId);

        return getChatVideosRef()
                .child(conversationSpecificPath)
                .child(fileName);
    }

    private StorageReference getChatImageFileRef(String fileName, String conversationId) {
        String conversationSpecificPath;
        conversationSpecificPath = getConversationSpecificPath(conversationId);

        return getChatImagesRef()
                .child(conversationSpecificPath)
                .child(fileName);
    }

    private String getConversationSpecificPath(String conversationId) {
        // Joins the literal "conversations" and the id with "/" passed as separator, and child()
        // takes the result as one multi-segment path.
        return TextUtilsFrame.join(
                "/",
                "conversations",
                conversationId
        );
    }

    private String getMemberUidListText(List<String> memberUidList) {
        // Turns the uid list into an array for the join. A null list throws here, inside the
        // Single.create lambda, which RxJava reports through onError rather than as a crash.
        return TextUtilsFrame.join(
                "/",
                memberUidList.toArray(new String[memberUidList.size()])
        );
    }

    ///////////////////////////////////////////////////////////////////////////
    // File Upload
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public Single<String> uploadToChat(String filePath, int type, String conversationId,
                                       List<String> memberUidList) {
        File file;
        file = new File(filePath);
        return this.uploadToChat(
                file,
                type,
                conversationId,
                memberUidList
        );
    }

    @Override
    public Single<String> uploadToChat(File file, int type, String conversationId, List<String> memberUidList) {
        Uri uri;
        uri = Uri.fromFile(file);
        return this.uploadToChat(
                uri,
                type,
                conversationId,
                memberUidList
        );
    }

    @Override
    public Single<String> uploadToChat(Uri uri, int type, String conversationId, List<String> memberUidList) {
        // Single.create runs this lambda once per subscription, so subscribing twice starts two
        // uploads of the same file.
        return Single.create(emitter -> {
            String
                    fileName,
                    memberUidListText,
                    mimeType;
            StorageReference ref;

            // The object name is the local file name, so two uploads with the same name,
            // conversation and type target the same storage path.
            fileName = FileUtils.getFileName(uri);

            memberUidListText = this.getMemberUidListText(memberUidList);

            StorageMetadata.Builder builder = new StorageMetadata.Builder()
                    .setCustomMetadata(
                            "member_uid_list",
                            memberUidListText
                    );

            mimeType = FileUtils.getMimeType(uri);
            // When no MIME type is found, the metadata is built without a content type.
            if (mimeType != null)
                builder = builder.setContentType(mimeType);

            // type 5 is stored under the videos folder, anything else under images
            switch (type) {
                case 5:
                    ref = this.getChatVideoFileRef(
                            fileName,
                            conversationId
                    );
                    break;
                default:
                    ref = this.getChatImageFileRef(
                            fileName,
                            conversationId
                    );
                    break;
            }

            StorageReference finalRef = ref;
            ref.putFile(uri, builder.build())
                    .continueWithTask(task -> {
                        // On a failed upload, the continuation rethrows the upload's exception, so
                        // the download-URL step is skipped and the failure listener receives it.
                        // requireNonNull turns an absent exception into a NullPointerException, so
                        // the chain still fails.
                        if (task.isSuccessful())
                            return finalRef.getDownloadUrl();
                        throw Objects.requireNonNull(task.getException());
                    })
                    .addOnSuccessListener(uri1 -> {
                        // The isDisposed checks drop results for subscribers that have already
                        // disposed; nothing here cancels the running upload. Registered without an
                        // executor, these listeners run on the main thread.
                        if (!emitter.isDisposed())
                            emitter.onSuccess(uri1.toString());
                    })
                    .addOnFailureListener(throwable -> {
                        if (!emitter.isDisposed())
                            emitter.onError(throwable);
                    });
        });
    }
}
