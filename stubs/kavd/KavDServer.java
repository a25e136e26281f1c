/*
 * A stand-in for the KavD server, which can't be had here: no virus scanner. It serves the
 * commands that com.jalnero.kav.KavClient writes, on 127.0.0.1, port 15130, and keeps uploads
 * in a folder. Its whole "engine": a file is infected when its bytes hold the text of the
 * EICAR anti-virus test file.
 * Start it with: java stubs/kavd/KavDServer.java [folder]
 */
package kavd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class KavDServer implements Runnable {
	
	private static final String EICAR = "EICAR-STANDARD-ANTIVIRUS-TEST-FILE";
	
	private ServerSocket server;
	private File folder;
	private String result = "";
	private String log = "";
	private int uploads;

	public KavDServer(File folder) throws IOException {
		
		this.folder = folder;
		
		server = new ServerSocket(15130, 50, InetAddress.getLoopbackAddress());
	}
	
	public static void main(String[] args) throws IOException {
		
		File folder = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("kavd").toFile();
		folder.mkdirs();
		
		System.out.println("kavd stand-in : 127.0.0.1:15130 ; uploads in " + folder);
		new KavDServer(folder).run();
	}
	
	// One connection at a time, in the order they were accepted: so an upload is stored before
	// the "2" that follows it.
	public void run() {
		
		while (true) {
			
			Socket sk;
			
			try {
				sk = server.accept();
			} catch (IOException e) {
				return;
			}
			
			try {
				serve(sk);
				sk.close();
			} catch (IOException e) {
				System.err.println("kavd : " + e);
			}
		}
	}
	
	private void serve(Socket sk) throws IOException {
		
		InputStream is = sk.getInputStream();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(sk.getOutputStream()), true);
		
		int first = is.read();
		
		// closed with no command
		if (first == -1) {
			return;
		}
		
		String command = first == 1 ? "" : (char) first + readLine(is);
		
		if (first == 1 || command.equals("1")) {
			
			String name = first == 1 ? "upload-" + (++uploads) : readLine(is);
			File f = new File(folder, name);
			Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			
			result = name + (infected(f) ? " infected" : " clean");
			log("upload " + result);
			
		} else if (command.equals("2")) {
			
			out.println(result);
			log("2 : " + result);
			
		} else if (command.equals("GETLOG")) {
			
			out.println(log);
			log("GETLOG");
			
		} else {
			
			File f = command.equals("SCANNING") ? folder : new File(readLine(is));
			String exec = command.equals("SCANNING_BY_EXEC") ? readLine(is) + " " : "";
			int n = f.exists() ? scan(f) : -1;
			
			log(command + " " + exec + f + " : " + n);
			out.println(n);
		}
	}
	
	private String readLine(InputStream is) throws IOException {
		
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		
		while ((b = is.read()) != -1 && b != '\n') {
			line.write(b);
		}
		
		return line.toString();
	}
	
	// The number of infected files at f: a file, or a folder and all below it.
	private int scan(File f) throws IOException {
		
		File[] files = f.listFiles();
		
		if (files == null) {
			return f.isFile() && infected(f) ? 1 : 0;
		}
		
		int n = 0;
		
		for (File c : files) {
			n += scan(c);
		}
		
		return n;
	}
	
	private boolean infected(File f) throws IOException {
		
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains(EICAR);
	}
	
	private void log(String line) {
		
		System.out.println(line);
		log = line;
	}
}
