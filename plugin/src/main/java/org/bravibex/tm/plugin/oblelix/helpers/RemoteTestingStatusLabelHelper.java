package org.bravibex.tm.plugin.oblelix.helpers;

import org.bravibex.tm.service.statistics.testingstatus.RemoteTestingStatus;

/**
 * Names of the GitLab labels that show the testing status of a synchronised issue. A label is
 * the synchronisation's status label prefix followed by the name given here; the names are the
 * same in every locale, since the plug-in removes the labels of the other statuses by name.
 */
public final class RemoteTestingStatusLabelHelper {

	private RemoteTestingStatusLabelHelper() {
	}

	/**
	 * @param status a testing status
	 * @return the label name of the status, to append to the status label prefix
	 */
	public static String findStatusLabel(RemoteTestingStatus status) {
		// There is no default branch, so a new RemoteTestingStatus constant fails compilation
		// until it gets a label. A null status throws NullPointerException.
		return switch (status) {
			case NOT_PLANNED -> "Not planned";
			case NOT_RUN -> "Not run";
			case IN_PROGRESS -> "In progress";
			case FAILED -> "Failed";
			case PASSED -> "Passed";
		};
	}
}
