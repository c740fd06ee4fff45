// Stand-in for the host program's link library, which hands tasks to this program in the real
// installation and can't be had here. Tasks are the lines of standard input, one JSON task a line;
// each answer is written to standard output as "id: answer", the host's log goes to standard error.
package stGate;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class StPrestizCom {

	public static class JRLibLinkHelper {
		private static String lastError = "";

		public static boolean Connect(long id) {
			lastError = "";
			return true;
		}

		public static String GetLastError() {
			return lastError;
		}

		public static void DoLog(String msg) {
			System.err.println(msg);
		}
	}

	public static class JRLibLink {
		public static final JRLibLink INSTANCE = new JRLibLink();

		private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
		private long lastId = 0;
		private String task = null;

		/** 2 while a task waits, 0 once standard input has ended. */
		public int GetLinkStatus() {
			if (task == null) {
				try {
					task = in.readLine();
				} catch (IOException e) {
					JRLibLinkHelper.lastError = e.getMessage();
				}
				if (task == null)
					return 0;
				lastId++;
			}
			return 2;
		}

		public long GetNextTaskID() {
			return lastId;
		}

		public String GetTask(long id) {
			return id == lastId ? task : null;
		}

		public void SetTaskReady(long id, String result) {
			out.println(id + ": " + result);
			if (id == lastId)
				task = null;
		}
	}
}
