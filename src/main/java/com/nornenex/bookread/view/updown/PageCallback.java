package com.nornenex.bookread.view.updown;

import com.nornenex.bookread.purchase.BaseCallback;

/**
 * Adds no methods; it only names a separate BaseCallback type.
 */
public interface PageCallback extends BaseCallback {
}
