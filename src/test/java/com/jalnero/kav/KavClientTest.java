/*
 * Runs each public call of KavClient against a KavDServer that the class setup starts once on a
 * daemon thread. All tests share the server's uploads folder and a local folder holding one clean
 * file and one EICAR file. Each test gets its own client, but server state (uploads, last result,
 * last log line) carries over between tests, so assertions use relative counts or the reply to the
 * call just made.
 */
package com.jalnero.kav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import kavd.KavDServer;

// Runs each call of KavClient against the stand-in KavD server in stubs/.
public class KavClientTest {
	
	/**
	 * The server marks a file infected when its bytes contain the EICAR marker that this string
	 * holds.
	 */
	private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
	
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * A client waiting for a reply the server never sends fails the test after ten seconds instead
	 * of hanging the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(10);
	
	private static File folder;
	
	private KavClient kav;

	@BeforeClass
	public static void startServer() throws IOException {
		
		// The constructor binds port 15130 before the thread starts, so tests can connect at once;
		// daemon status lets the JVM exit even though the accept loop never ends.
		Thread server = new Thread(new KavDServer(tmp.newFolder("uploads")));
		server.setDaemon(true);
		server.start();
		
		// a folder on this side: one clean file, one infected
		folder = tmp.newFolder("files");
		Files.write(new File(folder, "clean.txt").toPath(), "hello".getBytes());
		Files.write(new File(folder, "eicar.com").toPath(), EICAR.getBytes());
	}
	
	/**
	 * A new stream for each call, since an upload reads its stream to the end.
	 */
	private InputStream eicar() {
		
		return new ByteArrayInputStream(EICAR.getBytes());
	}
	
	@Before
	public void connectClient() throws IOException {
		
		kav = new KavClient();
	}
	
	@Test
	public void scanUploadOfPathGivesItsResult() throws IOException {
		
		assertTrue(kav.scanUpload(folder + "/eicar.com").endsWith(" infected"));
		assertTrue(kav.scanUpload(folder + "/clean.txt").endsWith(" clean"));
	}
	
	@Test
	public void scanUploadOfStreamGivesItsResult() throws IOException {
		
		assertTrue(kav.scanUpload(eicar()).endsWith(" infected"));
		assertTrue(kav.scanUpload(new ByteArrayInputStream("hello".getBytes())).endsWith(" clean"));
	}
	
	@Test
	public void scanUploadOfNamedStreamGivesItsResult() throws IOException {
		
		assertEquals("named.com infected", kav.scanUpload(eicar(), "named.com"));
	}
	
	@Test
	public void scannerCountsInfectedUploads() throws IOException {
		
		// Other tests also upload infected files to this server, so only the increase is checked.
		int before = kav.scanner();
		
		assertTrue(kav.upload(eicar(), "counted.com"));
		assertEquals(before + 1, kav.scanner());
	}
	
	@Test
	public void scannerOfPathCountsInfectedFiles() throws IOException {
		
		// Of the folder's two files, only eicar.com is infected, giving 1.
		assertEquals(1, kav.scanner(folder.getPath()));
	}
	
	@Test
	public void scannerByExecCountsInfectedFiles() throws IOException {
		
		assertEquals(1, kav.scanner(folder.getPath(), "rm"));
	}
	
	@Test
	public void getLogGivesTheLatestLine() throws IOException {
		
		kav.scanner(folder.getPath(), "rm");
		
		assertEquals("SCANNING_BY_EXEC rm " + folder + " : 1", kav.getLog());
	}
	
	@Test
	public void closeEndsTheSession() throws IOException {
		
		kav.scanner();
		kav.close();
	}
	
	@Test(expected = FileNotFoundException.class)
	public void uploadOfMissingFileOpensNoSocket() throws IOException {
		
		// nothing listens on 127.0.0.2: a connect would throw ConnectException instead
		new KavClient("127.0.0.2").upload(folder + "/missing");
	}
	
	@Test(expected = UnknownHostException.class)
	public void unknownHostFailsAtConstruction() throws IOException {
		
		new KavClient("[::1");
	}
	
	@Test
	public void setKavSerIPPointsTheNextCall() throws IOException {
		
		kav = new KavClient("127.0.0.2");
		kav.setKavSerIP("127.0.0.1");
		
		assertEquals(1, kav.scanner(folder.getPath()));
	}
}
