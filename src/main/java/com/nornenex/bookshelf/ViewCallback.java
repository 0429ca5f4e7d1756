/*
 * One method that hands a View to its implementer, named for clicks.
 */
package com.nornenex.bookshelf;

import android.view.View;

public interface ViewCallback 
{
	void onClick(View view);
}
