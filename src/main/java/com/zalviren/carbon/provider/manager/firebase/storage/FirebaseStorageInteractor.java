/*
 * Uploads a file for a chat, given as a path, a File or a Uri, together with a type, the
 * conversation id and the member ids, and emits one String when done.
 */
package com.zalviren.carbon.provider.manager.firebase.storage;

import android.net.Uri;

import io.reactivex.Single;

import java.io.File;
import java.util.List;

public interface FirebaseStorageInteractor {

    Single<String> uploadToChat(String filePath, int type, String conversationId, List<String> memberUidList);

    Single<String> uploadToChat(File file, int type, String conversationId, List<String> memberUidList);

    Single<String> uploadToChat(Uri uri, int type, String conversationId, List<String> memberUidList);
}
