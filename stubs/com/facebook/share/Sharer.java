/*
 * Stand-in for the Facebook SDK's Sharer. Facebook's login, Graph and sharing are a sign-in
 * service with no server here: the result of a share.
 */
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
