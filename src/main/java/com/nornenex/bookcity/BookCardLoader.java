/*
 * Adds nothing to Tangram's CardLoadSupport, so it behaves exactly like that parent class.
 */
package com.nornenex.bookcity;

import com.tmall.wireless.tangram.support.async.CardLoadSupport;

public class BookCardLoader extends CardLoadSupport {
}
