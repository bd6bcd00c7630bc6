import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.log4j.Logger;

public class DProUpdateWrapper extends Thread {
	// Logger to log the messages
	static Logger logger = Logger.getLogger(DProUpdateWrapper.class.getName());

	public static void main(String[] args) {
		new DProUpdateWrapper().start();
	}

	public void run() {
		try {
			File wrapFile = null;
			File tempDir = new File("C:" + System.getProperty("file.separator")
					+ "DProTemp");

			// Create the temp directory on drive C if it doesn't exist
			boolean dirPresent = true;
			// If directory does not exists, create it
			if (!tempDir.exists()) {
				dirPresent = tempDir.mkdir();
			}
			if (dirPresent) {
				// Create the file with name as WrapFile.txt in DProTemp folder
				wrapFile = new File("C:" + System.getProperty("file.separator")
						+ "DProTemp\\WrapFile.txt");
				if (!wrapFile.exists()) {
					wrapFile.createNewFile();
				}
			}
			boolean fileExist = true;
			String path = getApplicationPath();
			// The start command takes the first quoted argument as the window title, so this
			// placeholder keeps the quoted executable path from being read as the title.
			String cmdPath[] = { "cmd", "/c", "start", "\"Dummy Title\"",
					path + "UpdateDPro.exe" };
			Runtime rt = Runtime.getRuntime();
			rt.exec(cmdPath);
			// Wait until the updater removes the wrap file
			while (fileExist) {

				if (!wrapFile.exists()) {
					break;
				}
			}
			File updateSuccessFile = new File(path + "update.txt");
			
			// Wait until the update marker file is gone
			while (fileExist) {
				
				if (!updateSuccessFile.exists()) {
					fileExist=false;
					break;
				} 
			}
			// Failures here are only logged, so the application is still relaunched.
			try {
				clearVirtualStore();
			} catch(Exception e) {
				logger.error("Error while deleting VirtualStore" + e.getMessage());
			}
					
			rt.exec(new String[] { path + "DeductionPro.exe" });
			System.exit(0);
		} catch (Exception e) {
			logger.error("Error while starting UpdateDPro.exe");
			e.printStackTrace();
		}
	}

	/**
	 * This method is used to get the Application path
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String getApplicationPath() throws Exception {
		String appDir = "";
		try {
			String osName = System.getProperty("os.name");
			if (osName.toLowerCase().lastIndexOf("mac") == -1) {
				URL url = DProUpdateWrapper.class.getClassLoader()
						.getResource("DProUpdateWrapper.class");
				File fs = new File(new File(url.toString()).getParent());
				logger.info("Printing Application Path: " + fs.getPath()
						+ " : " + fs.getPath().substring(4));
				// A jar resource URL such as "jar:file:/C:/App/app.jar!/DProUpdateWrapper.class"
				// has the parent "jar:file:\C:\App\app.jar!" here, so dropping 10 characters and
				// cutting at the last backslash gives "C:\App".
				appDir = fs.getPath().substring(10);
				appDir = appDir.substring(0, appDir.lastIndexOf("\\"))
						.replaceAll("%20", " ");
				appDir = appDir + File.separator;
			} else {
				// This branch resolves against the working directory, not the class location.
				File file = new File(this.getClass().getName());
				File app = new File(file.getCanonicalPath());
				appDir = app.getParent();
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger
					.error("Exception in DProUtility.getApplicationPath() : "
							+ e.getMessage());
		}

		return appDir;

	}

	public void closeDeductionPro() {
		boolean isRunning = false;
		try {

			// First checking whether the process is running
			isRunning = processExists("DeductionPro.exe");
			if (isRunning) {
				killProcess("DeductionPro.exe");
			}
		} catch (Exception e) {
		}
	}

	public static void killProcess(String serviceName) {
		try {
			// Without /F, taskkill asks the process to close rather than forcing it.
			Runtime.getRuntime().exec("taskkill /IM " + serviceName);
		} catch (Exception e) {
			System.out.println("Exception1: " + e.getMessage());
		}
	}

	public static boolean processExists(String processName) {
		String line;
		boolean found = false;

		Process p = null;

		try {
			p = Runtime.getRuntime().exec("tasklist");
		} catch (IOException e) {
			return found;
		}

		BufferedReader input = new BufferedReader(new InputStreamReader(p
				.getInputStream()));

		try {
			while ((line = input.readLine()) != null) {
				// This is a substring match on any tasklist line, not an exact image name match.
				if ((line.indexOf(processName)) >= 0) {
					return (true);
				}
			}
		} catch (IOException e) {
			return false;
		}
		return (found);
	}

	public static void deleteFilesFromFolder(File folder, boolean isSubFolder) {
		/*
		 * The flag isSubFolder tells whether the parent folder is rechecked
		 * after a deletion, so that emptied subfolders get deleted as well
		 */
		try {
			File[] filesList = folder.listFiles();
			// listFiles returns null for a path that is not a directory, and the resulting
			// exception is silently ignored.
			if (filesList.length > 0) {
				for (int cnt = 0; cnt < filesList.length; cnt++) {
					if (filesList[cnt].isDirectory()) {
						deleteFilesFromFolder(filesList[cnt], true);
					} else {
						filesList[cnt].delete();
						if (isSubFolder) {
							deleteFilesFromFolder(filesList[cnt]
									.getParentFile(), false);
						}
					}
				}
			} else {
				// Empty folder: delete it and recheck the parent for subfolders
				folder.delete();
				if (isSubFolder) {
					deleteFilesFromFolder(folder.getParentFile(), false);
				}
			}
		} catch (Exception e) {
		}
		return;
	}

	public static void clearVirtualStore() {
		try {
			File virtualFolder = new File(System.getProperty("user.home")
					+ File.separator + "AppData" + File.separator + "Local"
					+ File.separator + "VirtualStore" + File.separator
					+ "Program Files" + File.separator + "DeductionPro 2007");
			if (virtualFolder.exists()) {
				// Passing false means the top folder is removed only if it is already empty on
				// entry.
				deleteFilesFromFolder(virtualFolder, false);
			}
		} catch (Exception ex) {
			
		}
	}

}
