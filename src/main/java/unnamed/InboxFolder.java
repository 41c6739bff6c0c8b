/*
 * Returns the inbox folder path from a system property, or null when it is unset.
 */
package unnamed;

public final class InboxFolder extends DeviceFeature {
	
	public final String getFolderPath() {
		return System.getProperty("com.siemens.mp.systemfolder.inbox");
	}
}
