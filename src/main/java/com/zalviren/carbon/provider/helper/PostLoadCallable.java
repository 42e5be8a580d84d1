package com.zalviren.carbon.provider.helper;

import com.zalviren.carbon.model.entity.Post;

import java.util.concurrent.Callable;

/**
 * Holds the post until subscription; call returns that same post.
 */
public final class PostLoadCallable implements Callable<Post> {

    public final Post post;

    public PostLoadCallable(Post post) {
        this.post = post;
    }

    @Override
    public final Post call() throws Exception {
        Post post = this.post;
        WallHelper.identityPostForLoad(post);
        return post;
    }
}
