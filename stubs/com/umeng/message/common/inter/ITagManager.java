/* Stand-in for the Umeng push SDK (not served by any registry): the tag calls and their result. */
package com.umeng.message.common.inter;

import com.umeng.message.tag.TagManager;

public interface ITagManager {

    void addTags(TagManager.TCallBack callBack, String... tags);

    /** Outcome of a tag call. */
    class Result {
        public final String status;
        public final String message;

        public Result(String status, String message) {
            this.status = status;
            this.message = message;
        }
    }
}
