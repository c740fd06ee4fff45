import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

class JasperDirectExecutorTest {

	@TempDir
	static Path dir;

	static Path jrprint;

	@BeforeAll
	static void compileAndFill() throws Exception {
		task("compile", resource("report.jrxml"), dir.resolve("report.jasper"), "");
		jrprint = dir.resolve("report.jrprint");
		task("fill", dir.resolve("report.jasper"), jrprint, ",\"SETUP\":\"\",\"PARAMS\":[{\"NAME\":\"NAME\",\"VALUE\":\"Ala\",\"CLASS\":\"class java.lang.String\"},"
				+ "{\"NAME\":\"COUNT\",\"VALUE\":\"7\",\"CLASS\":\"class java.lang.Integer\"}]");
	}

	static String task(String cmd, Object source, Object dest, String more) {
		return JasperDirectExecutor.pocessTask("{\"CMD\":\"" + cmd + "\",\"SOURCE\":\"" + source + "\",\"DEST\":\"" + dest + "\"" + more + "}");
	}

	static Path resource(String name) throws Exception {
		return Path.of(JasperDirectExecutorTest.class.getResource("/" + name).toURI());
	}

	static List<String> texts(Path jrprint) throws Exception {
		List<String> texts = new ArrayList<>();
		for (JRPrintPage page : ((JasperPrint) JRLoader.loadObject(jrprint.toFile())).getPages())
			for (JRPrintElement e : page.getElements())
				texts.add(((JRPrintText) e).getFullText());
		return texts;
	}

	@Test
	void fillWithDataAdapterRunsPrestizSqlBoundToParameter() throws Exception {
		String url = "jdbc:h2:" + dir.resolve("db");
		try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE ITEMS(NAME VARCHAR(20), QTY INT)");
			s.execute("INSERT INTO ITEMS VALUES ('apple', 5), ('pear', 1), ('plum', 9)");
		}
		Path adapter = Files.writeString(dir.resolve("db.xml"), "<jdbcDataAdapter class=\"net.sf.jasperreports.data.jdbc.JdbcDataAdapterImpl\"><name>db</name>"
				+ "<driver>org.h2.Driver</driver><url>" + url + "</url><username>sa</username><password>pw</password></jdbcDataAdapter>");
		assertEquals("OK", task("compile", resource("query.jrxml"), dir.resolve("query.jasper"), ""));
		task("fill", dir.resolve("query.jasper"), dir.resolve("query.jrprint"),
				",\"SETUP\":\"" + adapter + "\",\"PARAMS\":[{\"NAME\":\"MIN\",\"VALUE\":\"2\",\"CLASS\":\"class java.lang.Integer\"}]");
		assertEquals(List.of("apple", "plum"), texts(dir.resolve("query.jrprint")));
	}

	@Test
	void printPagesToImagesWritesEachPageInDestFormatScaledByZoom() throws Exception {
		task("printPagesToImages", jrprint, dir.resolve("page.png"), ",\"FirstPageIdx\":0,\"LastPageIdx\":1,\"Zoom\":2");
		for (int i = 0; i < 2; i++) {
			BufferedImage image = ImageIO.read(dir.resolve("page." + i + ".png").toFile());
			assertEquals(List.of(600, 400), List.of(image.getWidth(), image.getHeight()));
		}
	}
}
