/*
 * Abstract subtype of WebService.BaseCallback that adds no members of its own.
 */
package com.nornenex.bookread.view.updown;

import com.nornenex.app.webservice.WebService.BaseCallback;

public abstract class PageCallback extends BaseCallback {
}
