/* Stand-in for the Umeng push SDK (not served by any registry): a received push message. This
 * build has no push service, so none arrives. */
package com.umeng.message.entity;

public class UMessage {
}
