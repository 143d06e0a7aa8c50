/*
 * Runs a local licence server as a separate Java process on a free port and sends the editor's
 * HTTP traffic to it through the proxy settings. It then checks that the Register dialog refuses
 * both a filled and an empty email and code, that the editor stays in demo mode, and that no
 * security file is written under a temporary home folder.
 */
package dialogue;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class RegisterTest {
	@Test
	void theLicenceServerStandInRefusesAndTheFreeEditionStays() throws Exception {
		int port;
		// Port 0 gets a free port, and the socket closes at once so the server process can bind
		// it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LicenceServer.java", "" + port).start();
		try {
			// Reads the server's first output line so the test goes on only once the server is up.
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			// With the proxy set to the local port, the register request is answered by that
			// server.
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", "" + port);
			File home = Files.createTempDirectory("home").toFile();
			// Set before the editor starts, so any file the editor keeps under the home folder
			// lands in the temporary one that is checked at the end.
			System.setProperty("user.home", home.getPath());
			Ui.start();

			Ui.menu("About", "Register");
			JDialog register = Ui.dialog();
			for (String[] entry : new String[][] { { "someone@example.org", "ABCD-1234" }, { "", "" } }) {
				Ui.edt(() -> {
					List<JTextField> fields = Ui.all(register, JTextField.class);
					fields.get(0).setText(entry[0]);
					fields.get(1).setText(entry[1]);
				});
				Ui.press(register, "Register");
				assertTrue(Ui.answer(null, "OK").contains("The Email Code combination is not valid."));
				assertTrue(Editor.DEMO_VERSION);
			}
			Ui.press(register, "Cancel");
			assertFalse(new File(home, "Parley/parley.security").exists());
		} finally {
			// The server process is stopped even when an assertion fails.
			server.destroy();
		}
	}
}
