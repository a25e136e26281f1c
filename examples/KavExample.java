/*
 * An example caller of KavClient: uploads each file named and prints its scan result, then
 * scans the folder of the first file on the server and prints the server's log.
 * Run, with the classes built and a KavD server listening:
 *   java -cp target/classes examples/KavExample.java FILE...
 */
import java.io.File;

import com.jalnero.kav.KavClient;

public class KavExample {

	public static void main(String[] args) throws Exception {
		
		KavClient kav = new KavClient();
		
		for (String path : args) {
			System.out.println(kav.scanUpload(path));
		}
		
		System.out.println(kav.scanner(new File(args[0]).getAbsoluteFile().getParent()));
		System.out.println(kav.getLog());
		
		kav.close();
	}
}
