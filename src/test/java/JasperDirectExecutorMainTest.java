/*
 * Runs the executor as a child JVM and drives it the way its link reads work: one JSON task per
 * standard-input line, with each answer read back as an "id: answer" line. Three tasks go in, and
 * closing input must end the run with exit code 0 and the closing line.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JasperDirectExecutorMainTest {

	@Test
	void mainAnswersEachTaskLineAndClosesAtEndOfInput(@TempDir Path dir) throws Exception {
		Path jrxml = Path.of(getClass().getResource("/report.jrxml").toURI());
		File jasper = dir.resolve("report.jasper").toFile();
		// The child uses the same java binary and classpath as the test run, and its working
		// directory is the temporary folder.
		Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
				"JasperDirectExecutor", "530042").directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String tasks = "{\"CMD\":\"compile\",\"SOURCE\":\"" + jrxml + "\",\"DEST\":\"" + jasper + "\"}\n{\"CMD\":\"decompile\",\"SOURCE\":\"report.jasper\",\"DEST\":\"back.jrxml\"}\nnot json\n";
		p.getOutputStream().write(tasks.getBytes(StandardCharsets.UTF_8));
		// Closing stdin makes readLine return null, so the link reports status 0 and the program
		// can finish.
		p.getOutputStream().close();
		List<String> out = List.of(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"));
		assertEquals(0, p.waitFor());
		assertEquals(List.of("1: OK", "2: OK", "3: ERROR: Błąd składni zadania(JSON)!", "Close V2.0"), out);
		assertTrue(dir.resolve("back.jrxml").toFile().isFile());
	}
}
