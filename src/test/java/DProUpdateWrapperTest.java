/*
 * Tests drive the wrapper three ways: as a child JVM to check its log output, by calling
 * clearVirtualStore with user.home pointed at a temporary folder, and by starting a sleep process
 * renamed DeductionPro.exe for processExists and closeDeductionPro to find and end. Each test
 * restores user.home or destroys the process in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DProUpdateWrapperTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void mainLogsThatUpdaterCannotStartOffWindowsAndEnds() throws Exception {
		// A separate JVM with the same class path runs main with the temporary folder as its
		// working directory, and merging stderr puts every line into one log.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "DProUpdateWrapper")
				.directory(temp.getRoot()).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		// The output is read to end of stream before waitFor, so the child cannot block on a full
		// pipe.
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		String log = out.toString();
		assertTrue(log, log.contains("INFO  DProUpdateWrapper - Printing Application Path"));
		assertTrue(log, log.contains("ERROR DProUpdateWrapper - Error while starting UpdateDPro.exe"));
		assertFalse(log, log.contains("No appenders"));
	}

	@Test
	public void clearVirtualStoreDeletesNestedFilesAndIgnoresMissingFolder() throws Exception {
		String home = System.getProperty("user.home");
		File store = new File(temp.getRoot(), "AppData/Local/VirtualStore/Program Files/DeductionPro 2007");
		File deepest = new File(store, "data/cache");
		assertTrue(deepest.mkdirs());
		File[] files = { new File(store, "a.ini"), new File(store, "data/b.db"),
				new File(deepest, "c.tmp"), new File(deepest, "d.tmp") };
		for (File file : files) {
			assertTrue(file.createNewFile());
		}
		try {
			// clearVirtualStore builds the store path under user.home, so this points it at the
			// files made above.
			System.setProperty("user.home", temp.getRoot().getPath());
			DProUpdateWrapper.clearVirtualStore();
			assertEquals(0, countFiles(store));
			// This home has no store folder, so the call must return without throwing.
			System.setProperty("user.home", temp.newFolder("emptyHome").getPath());
			DProUpdateWrapper.clearVirtualStore();
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	public void closeDeductionProEndsTheRunningProduct() throws Exception {
		// exec -a sets the process name so the sleep shows up as DeductionPro.exe.
		Process product = new ProcessBuilder("bash", "-c", "exec -a DeductionPro.exe sleep 60").start();
		try {
			// Polls up to 100 times at 100 ms, about 10 seconds, until the new process is listed.
			for (int i = 0; i < 100 && !DProUpdateWrapper.processExists("DeductionPro.exe"); i++) {
				Thread.sleep(100);
			}
			assertTrue(DProUpdateWrapper.processExists("DeductionPro.exe"));
			assertFalse(DProUpdateWrapper.processExists("NotThere.exe"));
			new DProUpdateWrapper().closeDeductionPro();
			assertTrue(product.waitFor(10, TimeUnit.SECONDS));
			assertFalse(DProUpdateWrapper.processExists("DeductionPro.exe"));
		} finally {
			product.destroyForcibly();
		}
	}

	/**
	 * Counts only plain files, recursively, so a tree of empty folders gives 0; a missing folder
	 * also gives 0 because listFiles returns null.
	 */
	private static int countFiles(File folder) {
		int count = 0;
		File[] children = folder.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			count += children[i].isDirectory() ? countFiles(children[i]) : 1;
		}
		return count;
	}
}
