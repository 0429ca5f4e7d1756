/*
 * Enumerates five download states, from started through finished.
 */
package com.nornenex.download;

public enum DownloadState {
	Started,
	Paused,
	Failed,
	Removed,
	Finished;

	private static final DownloadState[] ALL_STATES = {
		Started, Paused, Failed, Removed, Finished
	};
}
