/*
 * Implements PlatformUtil with the device's File class, whose integer results count as success
 * when they are non-negative.
 */
package unnamed;

import com.siemens.mp.io.File;

import java.io.IOException;

public final class MidpFileAccess extends PlatformUtil {

	public MidpFileAccess() {
	}

	public final String getFolderPath() {
		// Returns null on a device that doesn't define this property.
		return System.getProperty("com.siemens.mp.systemfolder.inbox");
	}

	public final void prepareFile(String path) throws IOException {
		int result = File.exists(path);
		if (result >= 0)
			File.delete(path);

		File file = new File();
		result = file.open(path);
		if (result >= 0)
			file.close(result);
	}

	public final boolean fileExists(String path) {
		return File.exists(path) >= 0;
	}

	public final void deleteFile(String path) throws IOException {
		File.delete(path);
	}

	public final String[] listFiles(String path) throws IOException {
		return File.list(path);
	}

}
