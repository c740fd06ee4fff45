/*
 * Exercises each command of JasperDirectExecutor.pocessTask in process, by building task JSON with
 * CMD, SOURCE, DEST and extra keys. report.jrxml is compiled and filled once before all tests into
 * a shared temporary folder. The resulting two-page jrprint feeds the export, image, view and
 * print tests. Results are checked by reading the produced files back: print texts through
 * JRLoader, image sizes through ImageIO, and byte signatures or contents for exports.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.view.JasperDesignViewer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

class JasperDirectExecutorTest {

	@TempDir
	static Path dir;

	/**
	 * Filled print of report.jrxml with NAME "Ala" and COUNT 7; tests read it but never rewrite
	 * it.
	 */
	static Path jrprint;

	@BeforeAll
	static void compileAndFill() throws Exception {
		task("compile", resource("report.jrxml"), dir.resolve("report.jasper"), "");
		jrprint = dir.resolve("report.jrprint");
		task("fill", dir.resolve("report.jasper"), jrprint,
				",\"SETUP\":\"\",\"PARAMS\":[" + param("NAME", "Ala", "java.lang.String") + "," + param("COUNT", "7", "java.lang.Integer") + "]");
	}

	/**
	 * Builds one PARAMS entry. CLASS carries the "class " prefix that Class.toString gives, the
	 * same form getparams answers with.
	 */
	static String param(String name, String value, String cls) {
		return "{\"NAME\":\"" + name + "\",\"VALUE\":\"" + value + "\",\"CLASS\":\"class " + cls + "\"}";
	}

	/**
	 * more is appended inside the JSON object, so it must start with a comma. The executor's
	 * answer string is returned as is.
	 */
	static String task(String cmd, Object source, Object dest, String more) {
		return JasperDirectExecutor.pocessTask("{\"CMD\":\"" + cmd + "\",\"SOURCE\":\"" + source + "\",\"DEST\":\"" + dest + "\"" + more + "}");
	}

	static Path resource(String name) throws Exception {
		return Path.of(JasperDirectExecutorTest.class.getResource("/" + name).toURI());
	}

	/**
	 * Collects the full text of every element on every page, in order. Each element is cast to
	 * JRPrintText, so the reports used here must hold text elements only.
	 */
	static List<String> texts(Path jrprint) throws Exception {
		List<String> texts = new ArrayList<>();
		for (JRPrintPage page : ((JasperPrint) JRLoader.loadObject(jrprint.toFile())).getPages())
			for (JRPrintElement e : page.getElements())
				texts.add(((JRPrintText) e).getFullText());
		return texts;
	}

	@Test
	void fillWithDataAdapterRunsPrestizSqlBoundToParameter() throws Exception {
		// H2 database file in the shared folder; the adapter XML written below points the fill at
		// the same URL and credentials.
		String url = "jdbc:h2:" + dir.resolve("db");
		try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE ITEMS(NAME VARCHAR(20), QTY INT)");
			s.execute("INSERT INTO ITEMS VALUES ('apple', 5), ('pear', 1), ('plum', 9)");
		}
		Path adapter = Files.writeString(dir.resolve("db.xml"), "<jdbcDataAdapter class=\"net.sf.jasperreports.data.jdbc.JdbcDataAdapterImpl\"><name>db</name>"
				+ "<driver>org.h2.Driver</driver><url>" + url + "</url><username>sa</username><password>pw</password></jdbcDataAdapter>");
		assertEquals("OK", task("compile", resource("query.jrxml"), dir.resolve("query.jasper"), ""));
		// With MIN 2 the test expects apple (5) and plum (9) but not pear (1), in insertion order.
		task("fill", dir.resolve("query.jasper"), dir.resolve("query.jrprint"),
				",\"SETUP\":\"" + adapter + "\",\"PARAMS\":[" + param("MIN", "2", "java.lang.Integer") + "]");
		assertEquals(List.of("apple", "plum"), texts(dir.resolve("query.jrprint")));
		// Without PARAMS, MIN is never set and the test expects no rows at all.
		assertEquals("OK", task("fill", dir.resolve("query.jasper"), dir.resolve("noparams.jrprint"), ",\"SETUP\":\"" + adapter + "\""));
		assertEquals(List.of(), texts(dir.resolve("noparams.jrprint")));
	}

	@Test
	void compileDecompileAndGetparams() throws Exception {
		assertInstanceOf(JasperReport.class, JRLoader.loadObject(dir.resolve("report.jasper").toFile()));
		task("decompile", dir.resolve("report.jasper"), dir.resolve("back.jrxml"), "");
		task("compile", dir.resolve("back.jrxml"), dir.resolve("back.jasper"), "");
		assertInstanceOf(JasperReport.class, JRLoader.loadObject(dir.resolve("back.jasper").toFile()));
		Map<Object, Object> own = new HashMap<>();
		// getparams answers a JSON array of NAME, CLASS and SYSTEM objects. Keeping SYSTEM false
		// leaves only the report's own parameters, which must be exactly NAME and COUNT with their
		// classes.
		for (Object o : (JSONArray) JSONValue.parse(task("getparams", dir.resolve("report.jasper"), "", "")))
			if (((JSONObject) o).get("SYSTEM").equals(false))
				own.put(((JSONObject) o).get("NAME"), ((JSONObject) o).get("CLASS"));
		assertEquals(Map.of("NAME", "class java.lang.String", "COUNT", "class java.lang.Integer"), own);
	}

	@Test
	void fillShowsParamsTypedByClass() throws Exception {
		assertEquals(List.of("Name Ala", "Count 7"), texts(jrprint));
	}

	@Test
	void fillWithoutSetupOrParamsLeavesParamsNull() throws Exception {
		// With neither SETUP nor PARAMS the fill still answers OK, and both parameters print as
		// null.
		assertEquals("OK", task("fill", dir.resolve("report.jasper"), dir.resolve("bare.jrprint"), ""));
		assertEquals(List.of("Name null", "Count null"), texts(dir.resolve("bare.jrprint")));
	}

	@Test
	void convertStJsonToHashMapConvertsByClassAndNullsBlankOrBadValues() {
		// Each row is class, input text and expected value. A blank String stays as given, while a
		// blank Integer, the non-numeric "x" and a slash-separated date all become null. A
		// java.util.Date comes back as a Timestamp.
		Object[][] cases = { { "java.lang.String", " ", " " }, { "java.lang.Integer", "3", 3 }, { "java.lang.Boolean", "true", true },
				{ "java.lang.Long", "4", 4L }, { "java.lang.Short", "5", (short) 5 }, { "java.lang.Float", "1.5", 1.5f }, { "java.lang.Double", "2.5", 2.5 },
				{ "java.math.BigDecimal", "6.70", new BigDecimal("6.70") }, { "java.util.Date", "2024-01-02 03:04:05", Timestamp.valueOf("2024-01-02 03:04:05") },
				{ "java.sql.Date", "2024-01-02", java.sql.Date.valueOf("2024-01-02") }, { "java.sql.Time", "03:04:05", Time.valueOf("03:04:05") },
				{ "java.sql.Timestamp", "2024-01-02 03:04:05.5", Timestamp.valueOf("2024-01-02 03:04:05.5") }, { "java.lang.Integer", " ", null },
				{ "java.lang.Integer", "x", null }, { "java.sql.Date", "2024/01/02", null } };
		List<String> params = new ArrayList<>();
		for (int i = 0; i < cases.length; i++)
			params.add(param("P" + i, (String) cases[i][1], (String) cases[i][0]));
		Map<String, Object> map = JasperDirectExecutor.convertStJsonToHashMap("[" + String.join(",", params) + "]");
		// A size equal to the case count shows that null results are still stored under their
		// names.
		assertEquals(cases.length, map.size());
		for (int i = 0; i < cases.length; i++)
			assertEquals(cases[i][2], map.get("P" + i), cases[i][0] + " " + cases[i][1]);
	}

	@Test
	void getPagesCountAnswersPages() {
		// This command answers with a lowercase "ok" followed by the page count, 2 here.
		assertEquals("ok 2", task("getPagesCount", jrprint, "", ""));
	}

	@ParameterizedTest
	@CsvSource({ "pdf, %PDF", "xml, Name Ala", "xmlEmbed, Name Ala", "html, Name Ala", "rtf, Name Ala", "xls, \u00D0\u00CF\u0011\u00E0", "csv, Name Ala",
			"odt, PK", "ods, PK", "docx, PK", "xlsx, PK", "pptx, PK" })
	void exportWritesFile(String cmd, String expected) throws Exception {
		Path out = dir.resolve("export." + cmd);
		task(cmd, jrprint, out, "");
		// ISO-8859-1 maps each byte to one char, so binary signatures compare exactly. Because &&
		// binds tighter than ||, text formats pass if "Name Ala" appears anywhere, and the rest
		// must start with their signature.
		String content = Files.readString(out, StandardCharsets.ISO_8859_1);
		assertTrue(content.startsWith(expected) || expected.equals("Name Ala") && content.contains(expected), content);
	}

	@Test
	void svgWritesOneFilePerPage() throws Exception {
		// Pages 0 to 1 go to separate files named by appending the page index to DEST: page.svg0
		// and page.svg1.
		task("svg", jrprint, dir.resolve("page.svg"), ",\"FirstPageIdx\":0,\"LastPageIdx\":1");
		for (int i = 0; i < 2; i++)
			assertTrue(Files.readString(dir.resolve("page.svg" + i)).contains("<svg"));
	}

	@Test
	void printPageToImageWritesPageScaledByZoom() throws Exception {
		// Page 1 at zoom 0.5 gives 150 by 100 pixels. Together with 600 by 400 at zoom 2 below,
		// this puts the page at 300 by 200.
		task("printPageToImage", jrprint, dir.resolve("one.png"), ",\"FirstPageIdx\":1,\"Zoom\":0.5");
		BufferedImage image = ImageIO.read(dir.resolve("one.png").toFile());
		assertEquals(List.of(150, 100), List.of(image.getWidth(), image.getHeight()));
	}

	@ParameterizedTest
	@CsvSource({ "view", "viewXML" })
	void viewShowsDesignViewer(String cmd) throws Exception {
		// view takes the compiled .jasper file, while viewXML takes the JRXML source.
		task(cmd, cmd.equals("view") ? dir.resolve("report.jasper") : resource("report.jrxml"), "", "");
		// Viewers are disposed before asserting so that a failed count leaves no windows open.
		// This test needs a display.
		List<Frame> viewers = Arrays.stream(Frame.getFrames()).filter(f -> f instanceof JasperDesignViewer && f.isShowing()).toList();
		viewers.forEach(Frame::dispose);
		assertEquals(1, viewers.size());
	}

	@ParameterizedTest
	@CsvSource({ "print, ''", "printPages, ',\"FirstPageIdx\":1,\"LastPageIdx\":1'" })
	void printReachesDefaultPrinter(String cmd, String pages) throws Exception {
		// The default printer is expected to write PDF files into HOME/PDF. mkdirs keeps listFiles
		// from returning null when the folder is new.
		File pdfs = new File(System.getenv("HOME"), "PDF");
		pdfs.mkdirs();
		// Set one second back so that a file time rounded down to whole seconds still counts.
		long start = System.currentTimeMillis() - 1000;
		assertEquals("OK", task(cmd, jrprint, "", ",\"WithDialog\":false" + pages));
		BooleanSupplier printed = () -> Arrays.stream(pdfs.listFiles()).anyMatch(f -> f.lastModified() >= start);
		// Polls up to 120 times at 500 ms, 60 seconds in all, since the file may appear after the
		// task has answered.
		for (int i = 0; i < 120 && !printed.getAsBoolean(); i++)
			Thread.sleep(500);
		assertTrue(printed.getAsBoolean());
	}

	@Test
	void unknownCommandAndFailedTaskAnswerError() {
		// An unknown CMD, and an exception inside a known command, both answer with text starting
		// "ERROR:" followed by a message naming the command.
		assertTrue(task("frobnicate", "", "", "").startsWith("ERROR: Nieznane polecenie (frobnicate)!"));
		assertTrue(task("pdf", dir.resolve("missing.jrprint"), dir.resolve("missing.pdf"), "").startsWith("ERROR: Wystąpił wyjątek przy uruchomieniu: pdf!"));
	}

	@Test
	void printPagesToImagesWritesEachPageInDestFormatScaledByZoom() throws Exception {
		// Here the page index goes before the extension taken from DEST, giving page.0.png and
		// page.1.png. Each is the 300 by 200 page scaled by zoom 2 to 600 by 400.
		task("printPagesToImages", jrprint, dir.resolve("page.png"), ",\"FirstPageIdx\":0,\"LastPageIdx\":1,\"Zoom\":2");
		for (int i = 0; i < 2; i++) {
			BufferedImage image = ImageIO.read(dir.resolve("page." + i + ".png").toFile());
			assertEquals(List.of(600, 400), List.of(image.getWidth(), image.getHeight()));
		}
	}
}
