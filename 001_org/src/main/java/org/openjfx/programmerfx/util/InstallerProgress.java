/*
 * Callback contract for installer status text and errors. CONSOLE discards status updates and
 * rethrows errors wrapped in RuntimeException.
 */
package org.openjfx.programmerfx.util;

public interface InstallerProgress {
	void updateProgress(String string);
	void error(Throwable e);

	InstallerProgress CONSOLE = new InstallerProgress() {
		public void updateProgress(final String status) {
			// progress updates are ignored
		}
		public void error(final Throwable throwable) {
			throw new RuntimeException(throwable);
		}
	};
}
