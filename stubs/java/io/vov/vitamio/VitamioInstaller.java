// Stand-in for the Vitamio decoder plug-in's installer check, which no registry serves. The
// plug-in is a separate device package that is not installed here, so the check always says so
// and the players use the platform VideoView.
package io.vov.vitamio;

import android.content.Context;

public class VitamioInstaller {

	/** The plug-in package is missing. */
	public static class VitamioNotFoundException extends Exception {
		public VitamioNotFoundException(String message) {
			super(message);
		}
	}

	/** The plug-in cannot run on this CPU. */
	public static class VitamioNotCompatibleException extends Exception {
		public VitamioNotCompatibleException(String message) {
			super(message);
		}
	}

	private VitamioInstaller() {
	}

	/** Always throws VitamioNotFoundException: the plug-in is not installed here. */
	public static String checkVitamioInstallation(Context context)
			throws VitamioNotCompatibleException, VitamioNotFoundException {
		throw new VitamioNotFoundException("Vitamio plug-in " + getCompatiblePackage() + " is not installed");
	}

	/** The package name of the plug-in build to offer. */
	public static String getCompatiblePackage() {
		return "io.vov.vitamio";
	}
}
