/*
 * Runs JasperReports jobs that arrive as JSON task strings over an external link, and answers each
 * one with a text result. main connects through StPrestizCom.JRLibLinkHelper using the id from
 * args (or a built-in default). It then polls JRLibLink while the link status is nonzero, passes
 * each task to pocessTask and hands the answer back with SetTaskReady. pocessTask reads the task
 * fields, moves the user.dir property to the source file's folder, installs StClassLoader as the
 * thread's context loader, and dispatches on CMDString to the compile, fill, print, image or
 * export helpers. Most helpers first call setStreamsoftCom to configure the shared default
 * JasperReports context. Answers are "OK", "ok <count>", a JSON parameter list, or text starting
 * with "ERROR:".
 */
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporterParameter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.oasis.JROdsExporter;
import net.sf.jasperreports.engine.export.oasis.JROdtExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRPptxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;
import net.sf.jasperreports.view.JasperDesignViewer;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

import stGate.StPrestizCom;

/**
 * Only static members; nothing is kept per instance, but its methods change process-wide state:
 * the default JasperReports context, the user.dir property and the thread's context class loader.
 */
public class JasperDirectExecutor {

	/**
	 * Turns a JSON array of {NAME, VALUE, CLASS} objects into report parameter values typed by
	 * CLASS, which holds Class.toString text such as "class java.lang.Integer", the form getparams
	 * emits. Malformed JSON returns null. A value that fails to convert is stored as null, so one
	 * bad entry does not drop the rest. An entry lacking NAME or CLASS makes toString throw, which
	 * escapes this method.
	 */
	public static HashMap<String, Object> convertStJsonToHashMap(String aParamsStr) {
		HashMap<String, Object> data = new HashMap<String, Object>();

		JSONParser parser = new JSONParser();
		JSONArray entries;
		Object obj;
		try {
			entries = (JSONArray) parser.parse(aParamsStr);
			for (int i = 0; i < entries.size(); i++) {
				String name = ((JSONObject) entries.get(i)).get("NAME").toString();
				obj = ((JSONObject) entries.get(i)).get("VALUE");
				// VALUE is read back as text, so numbers the JSON parser made into Long or Double
				// are converted again from their string form below.
				String val = obj == null ? null : obj.toString();

				String expectClass = ((JSONObject) entries.get(i)).get("CLASS").toString();

				// For every type but String, blank text such as "  " counts as absent, so an empty
				// numeric field becomes null instead of failing to parse; a String parameter keeps
				// blanks as given.
				if (!(expectClass.equals("class java.lang.String"))) {
					if (val != null && val.trim().length() == 0) {
						val = null;
					}
				}

				// A null here stores the name with a null value rather than omitting it.
				if (val == null) {
					obj = null;
					stLog("convertStJsonToHashMap -> NAME = " + name + ", VALUE = null");
				} else {
					// obj is non-null on this branch because val came from obj.toString().
					stLog(">> convertStJsonToHashMap IN -> NAME = " + name + ", VALUE = " + val + ", VALUE TYPE = " + obj.getClass().getName() + " PARAM TYPE = " + expectClass);
					try {

						// A CLASS not listed leaves obj as the parsed JSON value (String, Long,
						// Double, Boolean or nested JSON), unconverted.
						switch (expectClass) {
						case "class java.lang.String":
							obj = val;
							break;
						case "class java.lang.Integer":
							// "12" gives 12, while "12.0" or "1e3" throws NumberFormatException
							// and is stored as null by the catch below.
							obj = Integer.parseInt(val);
							break;
						case "class java.lang.Boolean":
							// Only "true" in any letter case gives true; every other text gives
							// false without error.
							obj = Boolean.parseBoolean(val);
							break;
						case "class java.lang.Long":
							obj = Long.parseLong(val);
							break;
						case "class java.lang.Short":
							obj = Short.parseShort(val);
							break;
						case "class java.lang.Float":
							obj = Float.parseFloat(val);
							break;
						case "class java.lang.Double":
							obj = Double.parseDouble(val);
							break;
						case "class java.math.BigDecimal":
							obj = new BigDecimal(val);
							break;
						case "class java.util.Date":
							// java.util.Date parameters receive a Timestamp, a subclass, so the
							// text must have the full JDBC timestamp form with a time part;
							// date-only text fails and becomes null.
							obj = Timestamp.valueOf(val);
							break;
						case "class java.sql.Date":
							// Expects year-month-day text only; text with a time part fails here.
							obj = java.sql.Date.valueOf(val);
							break;
						case "class java.sql.Time":
							// Expects hours:minutes:seconds text.
							obj = java.sql.Time.valueOf(val);
							break;
						case "class java.sql.Timestamp":
							obj = java.sql.Timestamp.valueOf(val);
							break;
						}
						stLog(">> convertStJsonToHashMap PUT -> NAME = " + name + ", VALUE = " + obj.toString() + ", VALUE TYPE = " + obj.getClass().getName());
					} catch (Exception e) {
						stLog(">> convertStJsonToHashMap EXCEPTION !!! -> NAME = " + name + ", VALUE = " + val);
						stLog(">> EXCEPIOM MSG: " + e.getMessage());
						obj = null;
					}
				}
				// A repeated NAME overwrites the earlier entry, so the last occurrence wins.
				data.put(name, obj);

			}
		} catch (ParseException e) {
			// pocessTask passes this null on to fill as the parameter map.
			return null;
		}
		return data;
	}

	/**
	 * Renders the full stack trace into a string so it can go through stLog; the PrintWriter
	 * autoflushes, so the buffer is complete when read.
	 */
	public static String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw, true);
		throwable.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

	/**
	 * Commands accepted in the CMD field. pocessTask upper-cases CMD and looks up the constant by
	 * name, so "printPages" becomes PRINTPAGES; the text field matters only for toString, as in
	 * the error messages. ERROR is the placeholder before lookup.
	 */
	public enum CMDString {
		COMPILE("compile"), DECOMPILE("decompile"), GETPARAMS("getparams"), FILL("fill"), VIEW("view"), VIEWXML("viewXML"), PRINT("print"), PRINTPAGES(
				"printPages"), PRINTPAGETOIMAGE("printPageToImage"), PRINTPAGESTOIMAGES("printPagesToImages"), GETPAGESCOUNT("getPagesCount"), SVG(
						"svg"), PDF("pdf"), XMLEMBED("xmlEmbed"), XML("xml"), HTML("html"), RTF("rtf"), XLS("xls"), CSV("csv"), ODT(
								"odt"), ODS("ods"), DOCX("docx"), XLSX("xlsx"), PPTX("pptx"), ERROR("");

		private final String text;

		CMDString(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * args[0] is the numeric link id given to Long.parseLong; non-numeric text throws out of main
	 * before any connection.
	 */
	public static void main(final String[] args) {
		String _connectString = "";
		if (args.length < 1) {
			_connectString = "530042";
			if (_connectString == null || _connectString == "") {
				stLog("Złe parametry wejściowe!");
				return;
			}
		} else
			_connectString = args[0];

		// When Connect fails, the error is logged and execution still reaches the polling loop;
		// the loop ends only when GetLinkStatus returns 0.
		if (!StPrestizCom.JRLibLinkHelper.Connect(Long.parseLong(_connectString))) {
			stLog("Wystąpił problem z połączeniem do systemu Prestiż!");
			stLog(StPrestizCom.JRLibLinkHelper.GetLastError());

		}
		// A positive status is logged as a live connection.
		if (StPrestizCom.JRLibLink.INSTANCE.GetLinkStatus() > 0)
			stLog("Streamsoft V2.5 Połączono z " + _connectString);

		// A status above 1 is taken as a task waiting, status 1 just repeats the check, and 0 ends
		// the loop; there is no wait between checks.
		do {
			if (StPrestizCom.JRLibLink.INSTANCE.GetLinkStatus() > 1) {
				// Each task is fetched by id, processed on this thread and answered with the same
				// id. An exception pocessTask catches still comes back as ERROR text.
				final long id = StPrestizCom.JRLibLink.INSTANCE.GetNextTaskID();
				final String task = StPrestizCom.JRLibLink.INSTANCE.GetTask(id);
				stLog(" --------------------------------------------------------------------- ");
				stLog("Nowe zadanie: " + task);
				String result = pocessTask(task);
				StPrestizCom.JRLibLink.INSTANCE.SetTaskReady(id, result);
			}

		} while (StPrestizCom.JRLibLink.INSTANCE.GetLinkStatus() != 0);
		System.out.println("Close V2.0");

	}

	/**
	 * Replaces the text after the last dot with extension, or appends it when there is no dot:
	 * ("page.png", "3.png") gives "page.3.png", and ("out", "png") gives "out.png".
	 */
	public static String changeExtension(String filename, String extension) {
		if (filename.contains("."))
			filename = filename.substring(0, filename.lastIndexOf('.'));

		filename = filename + "." + extension;
		return filename;
	}

	/**
	 * Parses one task, runs its command and returns the answer text. Absent keys keep these
	 * defaults: page indexes 1, zoom 1, dialog on, and null for SOURCE, DEST, SETUP and PARAMS.
	 */
	public static String pocessTask(final String aJSON) {
		String _cmd;
		String _source = null;
		String _dest = null;
		String _setup = null;
		int _firstPageIdx = 1;
		int _lastPageIdx = 1;
		boolean _withDialog = true;
		String _s = null;
		float _zoom = 1F;
		Map<String, Object> _params = null;
		Object _o;

		try {
			// JSONValue.parse gives null for unreadable text; that, a non-object task, a missing
			// CMD or a non-numeric page field makes a step throw, and the catch turns every such
			// case into one syntax error answer.
			final JSONObject obj = (JSONObject) JSONValue.parse(aJSON);

			_cmd = obj.get("CMD").toString();
			_o = obj.get("SOURCE");
			if (_o != null) {
				_source = _o.toString();
			}

			_o = obj.get("DEST");
			if (_o != null) {
				_dest = _o.toString();
			}

			_o = obj.get("SETUP");
			if (_o != null) {
				_setup = _o.toString();
			}

			_o = obj.get("PARAMS");
			if (_o != null) {
				// PARAMS may be an embedded array or a string holding one; either way its text
				// form is parsed again as a JSON array.
				_params = convertStJsonToHashMap(_o.toString());
			}

			_o = obj.get("FirstPageIdx");
			if (_o != null) {
				_s = _o.toString();
				// An empty string keeps the default of 1.
				if (_s != null && !_s.equals(""))
					_firstPageIdx = Integer.parseInt(_s);
			}

			_o = obj.get("LastPageIdx");
			if (_o != null) {
				_s = _o.toString();
				if (_s != null && !_s.equals(""))
					_lastPageIdx = Integer.parseInt(_s);
			}

			_o = obj.get("Zoom");
			if (_o != null) {
				_s = _o.toString();
				if (_s != null && !_s.equals("")) {
					// Passed to printPageToImage as a scale factor; 2 renders the page at double
					// size.
					_zoom = Float.parseFloat(_s);
				}
			}

			_o = obj.get("WithDialog");
			if (_o != null) {
				_s = _o.toString();
				// Any value other than "true", ignoring case, turns the dialog off.
				if (_s != null && !_s.equals(""))
					_withDialog = Boolean.parseBoolean(_s);
			}

		} catch (Exception ex) {
			return "ERROR: Błąd składni zadania(JSON)!";
		}

		CMDString _ecmd = CMDString.ERROR;
		try {
			// "pdf" maps to PDF. An unknown name such as "png" throws IllegalArgumentException and
			// is answered as an unknown command. "error" selects ERROR, which no case handles, so
			// it ends at the "no match" return.
			_ecmd = CMDString.valueOf(_cmd.toUpperCase());
		} catch (Exception e) {
			return "ERROR: Nieznane polecenie (" + _cmd + ")! >" + e.getMessage();
		}

		// The user.dir property is set process-wide to the folder holding SOURCE and stays changed
		// for later tasks. For example, SOURCE "reports/a.jasper" makes it the absolute path of
		// "reports".
		if ((!(_source == null)) && (_source.length() != 0)) {
			String dir = System.getProperty("user.dir");
			stLog("user dir = " + dir);

			File file = new File(_source);
			String path = file.getAbsoluteFile().getParent();
			stLog("set user dir => " + path);
			System.setProperty("user.dir", path);
			dir = System.getProperty("user.dir");
			stLog("check user dir = " + dir);
		}

		// The loader is created once per thread; since main runs every task on its own thread, the
		// first task installs it and later tasks reuse it.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (!(cl instanceof StClassLoader)) {
			stLog(" >>>> new Streamsoft ClassLoader");
			cl = new StClassLoader();
			Thread.currentThread().setContextClassLoader(cl);
		} else {
			stLog(" >>>> Streamsoft ClassLoader already set");
		}

		try {

			// Each handled case returns its own answer. Any exception thrown by a helper is caught
			// below, logged with its stack trace and answered as ERROR with the exception message.
			switch (_ecmd) {
			case COMPILE:
				compile(_source, _dest);
				stLog("compile done");
				return "OK";
			case DECOMPILE:
				decompile(_source, _dest);
				stLog("decompile done");
				return "OK";
			case GETPARAMS:
				return getparams(_source);
			case FILL:
				fill(_source, _dest, _setup, _params);
				stLog("fill done");
				return "OK";
			case VIEW:
				view(_source);
				stLog("view");
				return "OK";
			case VIEWXML:
				viewXML(_source);
				stLog("viewXML");
				return "OK";
			case PRINT: {
				print(_source, _withDialog);
				stLog("print");
				return "OK";
			}
			case PRINTPAGES: {
				printPages(_source, _firstPageIdx, _lastPageIdx, _withDialog);
				stLog("printPages");
				return "OK";
			}
			case PRINTPAGETOIMAGE: {
				// printPageToImage reports failure by returning false rather than throwing, so the
				// result is checked here and turned into ERROR text.
				if (!printPageToImage(_source, _firstPageIdx, _zoom, _dest))
					return "ERROR: Błąd przy wywołaniu printPagesToImage do '" + _dest + "'";
				stLog("printPageToImage");
				return "OK";
			}
			case PRINTPAGESTOIMAGES: {
				// False if any page in the range failed to render or save.
				if (!printPagesToImages(_source, _firstPageIdx, _lastPageIdx, _zoom, _dest))
					return "ERROR: Błąd przy wywołaniu printPagesToImages do '" + _dest + "'";
				stLog("printPagesToImages");
				return "OK";
			}
			case GETPAGESCOUNT: {
				final String pc = getPageCount(_source, _dest);
				stLog(" getPasgesCoun");
				// Answers in lowercase: a 12-page print gives "ok 12".
				return "ok " + pc;

			}
			case SVG: {
				svg(_source, _firstPageIdx, _lastPageIdx, _dest);
				stLog("SVG done");
				return "OK";
			}
			case PDF: {
				pdf(_source, _dest);
				stLog("pdf done");
				return "OK";
			}
			case XMLEMBED: {
				xmlEmbed(_source, _dest);
				stLog("XMLEMBED done");
				return "OK";
			}
			case XML: {
				xml(_source, _dest);
				stLog("xml");
				return "OK";
			}
			case HTML: {
				html(_source, _dest);
				stLog("html");
				return "OK";
			}
			case RTF: {
				rtf(_source, _dest);
				stLog("rtf");
				return "OK";
			}
			case XLS: {
				xls(_source, _dest);
				stLog("xls");
				return "OK";
			}
			case CSV: {
				csv(_source, _dest);
				stLog("csv");
				return "OK";
			}
			case ODT: {
				odt(_source, _dest);
				stLog("odt");
				return "OK";
			}
			case ODS: {
				ods(_source, _dest);
				stLog("ods");
				return "OK";
			}
			case DOCX: {
				docx(_source, _dest);
				stLog("docx");
				return "OK";
			}
			case XLSX: {
				xlsx(_source, _dest);
				stLog("xlsx");
				return "OK";
			}
			case PPTX: {
				pptx(_source, _dest);
				stLog("pptx");
				return "OK";
			}
			}

			// Reached only for ERROR, since every other constant returns inside the switch.
			stLog("no match");
			return "OK";
		} catch (Exception e) {
			stLog(">>> Wystąpił wyjątek przy uruchomieniu: " + _ecmd + " !!!");
			stLog(">>> StackTrace: ");
			stLog(getStackTrace(e));
			return "ERROR: Wystąpił wyjątek przy uruchomieniu: " + _ecmd + "! >" + e.getMessage();
		}

	}

	/**
	 * Loads a filled report (JasperPrint) from aSource and returns its page count as decimal text.
	 * A load failure is logged and rethrown, so pocessTask answers ERROR.
	 */
	private static String getPageCount(String aSource, String dest) throws FileNotFoundException, UnsupportedEncodingException, JRException {
		setStreamsoftCom();

		final File sourceFile = new File(aSource);
		Integer count = 0;
		try {
			final JasperPrint jasperPrint = (JasperPrint) JRLoader.loadObject(sourceFile);
			count = jasperPrint.getPages().size();
		} catch (JRException e) {
			stLog(">>> Wystąpił wyjątek przy uruchomieniu:  getPasgesCount");
			stLog(">>> StackTrace: ");
			stLog(getStackTrace(e));
			throw e;
		}
		return count.toString();
	}

	/**
	 * Exports pages afirstPageIdx through alastPageIdx of a filled report through one Batik
	 * SVGGraphics2D and streams it after each page. Each file is named aDest with the page index
	 * appended, so aDest "out.svg" with pages 1 to 2 writes "out.svg1" and "out.svg2". The indexes
	 * go straight to PAGE_INDEX as JasperReports page indexes.
	 */
	private static void svg(String aSource, int afirstPageIdx, int alastPageIdx, String aDest) throws JRException, IOException {
		File sourceFile = new File(aSource);
		Integer i = 0;
		try {
			JasperPrint jasperPrint = (JasperPrint) JRLoader.loadObject(sourceFile);

			// create an instance of org.w3c.dom.Document
			DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
			Document document = domImpl.createDocument(null, "svg", null);

			// create an instance of the SVG Generator
			SVGGraphics2D grx = new SVGGraphics2D(document);

			JRGraphics2DExporter exporter = new JRGraphics2DExporter();

			// set input and output for the exporter
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			exporter.setParameter(JRGraphics2DExporterParameter.GRAPHICS_2D, grx);
			// A first index above the last writes nothing.
			for (i = afirstPageIdx; i <= alastPageIdx; i = i + 1) {
				exporter.setParameter(JRExporterParameter.PAGE_INDEX, i);
				exporter.exportReport();

				FileWriter fw = new FileWriter(new File(aDest + i));
				// Stream the SVG document into the specified file.
				boolean useCSS = true; // we want to use CSS style attributes
				grx.stream(fw, useCSS);
				fw.close();
			}

		} catch (JRException e) {
			// Each catch logs the stack trace and rethrows, so the failure still reaches
			// pocessTask as an exception.
			stLog(">>> Wystąpił wyjątek przy uruchomieniu: svg");
			stLog(">>> StackTrace: ");
			stLog(getStackTrace(e));
			throw e;
		} catch (SVGGraphics2DIOException e) {
			stLog(">>> Wystąpił wyjątek przy uruchomieniu: svg");
			stLog(">>> StackTrace: ");
			stLog(getStackTrace(e));
			throw e;
		} catch (IOException e) {
			stLog(">>> Wystąpił wyjątek przy uruchomieniu: svg");
			stLog(">>> StackTrace: ");
			stLog(getStackTrace(e));
			throw e;
		}
	}

	/**
	 * Renders each page to its own file by inserting the page number before the extension: _dest
	 * "page.png" with pages 1 to 3 writes "page.1.png", "page.2.png" and "page.3.png". The
	 * non-short-circuit &= keeps trying later pages after a failure and returns false if any page
	 * failed. An empty range returns true.
	 */
	private static Boolean printPagesToImages(String _source, int _firstPageIdx, int _lastPageIdx, float azoom, String _dest) {

		Boolean ret = true;
		int i;
		for (i = _firstPageIdx; i <= _lastPageIdx; i = i + 1)
			ret &= printPageToImage(_source, i, azoom, changeExtension(_dest, i + "." + getFileExtension(_dest)));
		return ret;
	}

	/**
	 * Routes messages to the link's logger once JRLibLink.INSTANCE exists, otherwise to standard
	 * output.
	 */
	public static void stLog(final String aMsg) {
		if (StPrestizCom.JRLibLink.INSTANCE != null) {
			StPrestizCom.JRLibLinkHelper.DoLog(aMsg);
		} else
			System.out.println(aMsg);
	}

	/**
	 * Sets two properties on the shared default JasperReports context. One maps a custom query
	 * language to stGate.StQueryExecuterFactory; the other names REPORT_PARAMETERS_MAP for the
	 * legacy compiler. Repeated calls rewrite the same values.
	 */
	public static void setStreamsoftCom() {
		final JasperReportsContext jasperReportsContext = DefaultJasperReportsContext.getInstance();

		jasperReportsContext.setProperty("net.sf.jasperreports.query.executer.factory.PrestizSQL", "stGate.StQueryExecuterFactory");
		jasperReportsContext.setProperty("net.sf.jasperreports.legacy.compiler.source.included.parameters", "REPORT_PARAMETERS_MAP");

	}

	/**
	 * Compiles a JRXML design into a .jasper file; the context must be configured first so the
	 * custom query language is known while compiling.
	 */
	public static void compile(String aJRXMLFile, String aJasperFile) throws JRException {
		setStreamsoftCom();
		JasperCompileManager.compileReportToFile(aJRXMLFile, aJasperFile);
	}

	/**
	 * Loads a compiled report and writes it back out as JRXML in UTF-8.
	 */
	public static void decompile(final String aJasperFile, String aJRXMLFile) throws JRException {
		setStreamsoftCom();
		final JasperReport report = (JasperReport) JRLoader.loadObjectFromFile(aJasperFile);
		JRXmlWriter.writeReport(report, aJRXMLFile, "UTF-8");
	}

	/**
	 * Lists every parameter of a compiled report, system-defined ones included, as a JSON array.
	 * CLASS is Class.toString text, the form convertStJsonToHashMap switches on. EXPRESSION
	 * appears only when a default value expression exists. The default context is not configured
	 * here.
	 */
	private static String getparams(final String aJasperFile) throws JRException {
		final JasperReport rpt = (JasperReport) JRLoader.loadObjectFromFile(aJasperFile);
		final JSONArray ar = new JSONArray();
		for (final JRParameter parameter : rpt.getParameters()) {
			final JSONObject obj = new JSONObject();
			obj.put("NAME", parameter.getName());
			obj.put("CLASS", parameter.getValueClass().toString());
			obj.put("SYSTEM", parameter.isSystemDefined());
			obj.put("FORPROMPTING", parameter.isForPrompting());
			obj.put("DESCRIPTION", parameter.getDescription());
			final JRExpression expression = parameter.getDefaultValueExpression();
			if (expression != null)
				obj.put("EXPRESSION", expression.getText());
			ar.add(obj);
		}
		return ar.toJSONString();
	}

	/**
	 * Fills a compiled report into a JasperPrint file at aDest. Without a data adapter it fills
	 * straight from the file. With one, it loads the report, attaches the adapter and query
	 * executer properties, logs the parameters and fills from the object. Failures are logged and
	 * rethrown, and the fill time is logged only on success.
	 */
	public static void fill(final String aJasperFile, final String aDest, final String aDataAdapterXMLFile, final Map<String, Object> aParams)
			throws JRException {
		setStreamsoftCom();
		final long start = System.currentTimeMillis();
		try {
			if (aDataAdapterXMLFile == null || aDataAdapterXMLFile.isEmpty()) {
				JasperFillManager.fillReportToFile(aJasperFile, aDest, aParams);
				stLog("Fill time : " + (System.currentTimeMillis() - start));
				return;
			}
			final JasperReport rpt = (JasperReport) JRLoader.loadObjectFromFile(aJasperFile);
			// Names the data adapter file from the task's SETUP field for this fill.
			rpt.setProperty("net.sf.jasperreports.data.adapter", aDataAdapterXMLFile);
			// Set on the report too, so the custom query language resolves on this path as well as
			// through the context.
			rpt.setProperty("net.sf.jasperreports.query.executer.factory.PrestizSQL", "stGate.StQueryExecuterFactory");
			// Formats the map for the log, e.g. "{id=5, from=null}"; a null map logs "null".
			final String mapAsString = aParams == null ? "null" : aParams.keySet().stream().map(key -> key + "=" + aParams.get(key)).collect(Collectors.joining(", ", "{", "}"));
			stLog(">>Fill params : " + mapAsString);
			JasperFillManager.fillReportToFile(rpt, aDest, aParams);
		} catch (Exception e) {
			stLog("Fill failed : " + e.toString());
			throw e;
		}
		stLog("Fill time : " + (System.currentTimeMillis() - start));
	}

	/**
	 * Passes an empty adapter path, which takes the direct fill branch.
	 */
	public static void fill(final String aJasperFile, final String aDest, final Map<String, Object> aPaarams) throws JRException {
		fill(aJasperFile, aDest, "", aPaarams);
	}

	/**
	 * Opens the design viewer on a compiled .jasper file; false tells it the source is not JRXML.
	 */
	public static void view(String _source) throws JRException {
		setStreamsoftCom();
		JasperDesignViewer.viewReportDesign(_source, false);
	}

	/**
	 * Same viewer, with true telling it the source is a JRXML file.
	 */
	public static void viewXML(String _source) throws JRException {
		setStreamsoftCom();
		JasperDesignViewer.viewReportDesign(_source, true);
	}

	/**
	 * Prints a filled report file, showing the print dialog when aWithDialog is true. pocessTask
	 * answers OK whatever this returns.
	 */
	public static boolean print(String aJRPrint, boolean aWithDialog) throws JRException {
		final long start = System.currentTimeMillis();
		setStreamsoftCom();
		boolean ret = JasperPrintManager.printReport(aJRPrint, aWithDialog);
		stLog("Printing time : " + (System.currentTimeMillis() - start));
		return ret;
	}

	/**
	 * Prints only pages aFirstPage through aLastPage of a filled report file.
	 */
	public static boolean printPages(String aJRPrint, int aFirstPage, int aLastPage, boolean aWithDialog) throws JRException {
		final long start = System.currentTimeMillis();
		setStreamsoftCom();
		boolean ret = JasperPrintManager.printPages(aJRPrint, aFirstPage, aLastPage, aWithDialog);
		stLog("Printing time : " + (System.currentTimeMillis() - start));
		return ret;
	}

	/**
	 * Copies the rendered page onto a 3-byte BGR BufferedImage, which has no alpha channel, and
	 * writes it with ImageIO in the format named by type, such as "png". Any exception is printed
	 * and gives false.
	 */
	private static Boolean savePic(Image image, String type, String dst) {
		setStreamsoftCom();
		final BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		final Graphics g = bi.getGraphics();
		try {
			g.drawImage(image, 0, 0, null);
			ImageIO.write(bi, type, new File(dst));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns the text after the last dot: "a.b.png" gives "png", and "out" gives "".
	 */
	private static String getFileExtension(String aName) {
		final int lastIndexOf = aName.lastIndexOf(".");
		if (lastIndexOf == -1) {
			return ""; // empty extension
		}
		return aName.substring(lastIndexOf + 1);
	}

	/**
	 * Renders one page of a filled report at the given zoom and saves it in the format taken from
	 * aDest's extension. A rendering JRException or a failed save returns false instead of
	 * throwing.
	 */
	public static Boolean printPageToImage(String aJRPrint, int aPageIdx, float azoom, String aDest) {
		final long start = System.currentTimeMillis();
		setStreamsoftCom();
		Image _img;
		try {
			_img = JasperPrintManager.printPageToImage(aJRPrint, aPageIdx, azoom);
		} catch (JRException e) {
			e.printStackTrace();
			return false;
		}
		final String _type = getFileExtension(aDest);
		Boolean ret = savePic(_img, _type, aDest);
		if (!ret)
			stLog("Błąd przy wywołaniu printPagesToImage do '" + aDest + "'");
		else
			stLog("Printing to image time : " + (System.currentTimeMillis() - start));
		return ret;

	}

	/**
	 * Exports a filled report file straight to PDF.
	 */
	public static void pdf(String aSource, String aDest) throws JRException {
		final long start = System.currentTimeMillis();
		setStreamsoftCom();
		JasperExportManager.exportReportToPdfFile(aSource, aDest);
		stLog("PDF creation time : " + (System.currentTimeMillis() - start));
	}

	/**
	 * RTF is text, so it uses a writer output, where the binary formats below use an output
	 * stream.
	 */
	public static void rtf(String aSource, String aDest) throws JRException {
		final long start = System.currentTimeMillis();
		final File sourceFile = new File(aSource);
		setStreamsoftCom();
		final JasperPrint jasperPrint = (JasperPrint) JRLoader.loadObject(sourceFile);
		final File destFile = new File(aDest);
		final JRRtfExporter exporter = new JRRtfExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		exporter.setExporterOutput(new SimpleWriterExporterOutput(destFile));
		exporter.exportReport();
		stLog("RTF creation time : " + (System.currentTimeMillis() - start));
	}

	public static void xml(String aSource, String aDest) throws JRException {
		final long start = System.currentTimeMillis();
		setStreamsoftCom();
		// false writes images as references rather than embedding them in the XML.
		JasperExportManager.exportReportToXmlFile(aSource, aDest, false);
		stLog("XML creation time : " + (System.currentTimeMillis() - start));
	}

	public static void xmlEmbed(String aSource, String aDest) throws JRException {
		final long start = System.currentTimeMillis();
		setStreamsoftCom();
		// true embeds images inside the XML file itself.
		JasperExportManager.exportReportToXmlFile(aSource, aDest, true);
		stLog("XML creation time : " + (System.currentTimeMillis() - start));
	}

	public static void html(String aSource, String aDest) throws JRException {
		final long start = System.currentTimeMillis();
		setStreamsoftCom();
		// Exports a filled report file to HTML.
		JasperExportManager.exportReportToHtmlFile(aSource, aDest);
		stLog("HTML creation time : " + (System.currentTimeMillis() - start));
	}

	public static void xls(String aSource, String aDest) throws JRException {
		final long start = System.currentTimeMillis();
		setStreamsoftCom();
		final File sourceFile = new File(aSource);
		final JasperPrint jasperPrint = (JasperPrint) JRLoader.loadObject(sourceFile);
		final File destFile = new File(aDest);
		final JRXlsExporter exporter = new JRXlsExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(destFile));
		final SimpleXlsReportConfiguration configuration = new SimpleXlsReportConfiguration();
		// Places all pages on one sheet instead of one sheet per page.
		configuration.setOnePagePerSheet(false);
		exporter.setConfiguration(configuration);
		exporter.exportReport();
		stLog("XLS creation time : " + (System.currentTimeMillis() - start));
	}

	public static void csv(String aSource, String aDest) throws JRException {
		final long start = System.currentTimeMillis();
		setStreamsoftCom();
		final File sourceFile = new File(aSource);
		final JasperPrint jasperPrint = (JasperPrint) JRLoader.loadObject(sourceFile);
		final File destFile = new File(aDest);
		final JRCsvExporter exporter = new JRCsvExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		// CSV is text, so it uses a writer output like RTF.
		exporter.setExporterOutput(new SimpleWriterExporterOutput(destFile));
		exporter.exportReport();
		stLog("CSV creation time : " + (System.currentTimeMillis() - start));
	}

	public static void odt(String aSource, String aDest) throws JRException {
		final long start = System.currentTimeMillis();
		setStreamsoftCom();
		final File sourceFile = new File(aSource);
		final JasperPrint jasperPrint = (JasperPrint) JRLoader.loadObject(sourceFile);
		final File destFile = new File(aDest);
		final JROdtExporter exporter = new JROdtExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		// Writes the filled report as an OpenDocument text file.
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(destFile));
		exporter.exportReport();
		stLog("ODT creation time : " + (System.currentTimeMillis() - start));
	}

	public static void ods(String aSource, String aDest) throws JRException {
		final long start = System.currentTimeMillis();
		setStreamsoftCom();
		final File sourceFile = new File(aSource);
		final JasperPrint jasperPrint = (JasperPrint) JRLoader.loadObject(sourceFile);
		final File destFile = new File(aDest);
		final JROdsExporter exporter = new JROdsExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		// Writes the filled report as an OpenDocument spreadsheet.
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(destFile));
		exporter.exportReport();
		stLog("ODS creation time : " + (System.currentTimeMillis() - start));
	}

	public static void docx(String aSource, String aDest) throws JRException {
		final long start = System.currentTimeMillis();
		setStreamsoftCom();
		final File sourceFile = new File(aSource);
		final JasperPrint jasperPrint = (JasperPrint) JRLoader.loadObject(sourceFile);
		final File destFile = new File(aDest);
		final JRDocxExporter exporter = new JRDocxExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		// Writes the filled report as a DOCX document.
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(destFile));
		exporter.exportReport();
		stLog("DOCX creation time : " + (System.currentTimeMillis() - start));
	}

	public static void xlsx(String aSource, String aDest) throws JRException {
		final long start = System.currentTimeMillis();
		setStreamsoftCom();
		final File sourceFile = new File(aSource);
		final JasperPrint jasperPrint = (JasperPrint) JRLoader.loadObject(sourceFile);
		final File destFile = new File(aDest);
		final JRXlsxExporter exporter = new JRXlsxExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(destFile));
		final SimpleXlsxReportConfiguration configuration = new SimpleXlsxReportConfiguration();
		// As in xls, all pages go on one sheet.
		configuration.setOnePagePerSheet(false);
		exporter.setConfiguration(configuration);

		exporter.exportReport();
		stLog("XLSX creation time : " + (System.currentTimeMillis() - start));
	}

	public static void pptx(String aSource, String aDest) throws JRException {
		final long start = System.currentTimeMillis();
		setStreamsoftCom();

		final File sourceFile = new File(aSource);
		final JasperPrint jasperPrint = (JasperPrint) JRLoader.loadObject(sourceFile);
		final File destFile = new File(aDest);
		final JRPptxExporter exporter = new JRPptxExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		// Writes the filled report as a PowerPoint file.
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(destFile));
		exporter.exportReport();
		stLog("PPTX creation time : " + (System.currentTimeMillis() - start));
	}
}
