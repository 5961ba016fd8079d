package brarerix.dextuploadnj.example;

import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FormItem;
import brarerix.dextuploadnj.support.common.ExtensionFileUploadFilter;
import brarerix.dextuploadnj.support.common.FileDownload;
import brarerix.dextuploadnj.support.common.FileUpload;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Half B in an embedded Tomcat on localhost.
 * <ul>
 * <li>/files/upload (POST, behind ExtensionFileUploadFilter), /files/download?name=..., /files/zip: FileUpload and FileDownload in a servlet</li>
 * <li>/spring/upload (POST, field "file"), /spring/download?name=..., /spring/zip: DEXTUploadNJMultipartResolver and the download views</li>
 * </ul>
 * System properties: example.port (8081), example.licenseFile (licence-b.txt holding PID=BRARERIX and SN=BRARERIX).
 */
public class ExampleServer {

	/** Saved files; the downloads and the zip read from here. */
	static final File FOLDER = new File(System.getProperty("java.io.tmpdir"), "example_dextuploadnj/files");
	/** Temporary files of the parser and of the zip. */
	static final File TEMP = new File(System.getProperty("java.io.tmpdir"), "example_dextuploadnj/temp");
	/**
	 * Resolved once when the class loads, against the working directory, so the default
	 * licence-b.txt started from /work becomes /work/licence-b.txt.
	 */
	static final String LICENSE_FILE = new File(System.getProperty("example.licenseFile", "licence-b.txt")).getAbsolutePath();

	/**
	 * Builds a new Environment on each call; the Spring resolver bean and every POST in
	 * FilesServlet each get their own.
	 */
	static Environment environment() {
		Environment environment = new Environment();
		environment.setLicenseFilePath(LICENSE_FILE);
		environment.setTempRepository(TEMP.getPath());
		return environment;
	}

	public static void main(String[] args) throws Exception {
		// mkdirs also creates missing parents; an existing folder is fine, and the boolean result
		// is ignored.
		FOLDER.mkdirs();
		TEMP.mkdirs();
		Tomcat tomcat = new Tomcat();
		// Tomcat's base directory sits next to files and temp, under
		// tmpdir/example_dextuploadnj/tomcat.
		tomcat.setBaseDir(new File(TEMP.getParentFile(), "tomcat").getPath());
		// Integer.getInteger falls back to 8081 when the property is absent or not an integer.
		tomcat.setPort(Integer.getInteger("example.port", 8081));
		// Binding to localhost means the connector accepts only loopback connections.
		tomcat.getConnector().setProperty("address", "localhost");
		// Root context path with no document base, so only the servlets added below answer.
		Context context = tomcat.addContext("", null);

		Tomcat.addServlet(context, "files", new FilesServlet());
		context.addServletMappingDecoded("/files/*", "files");
		FilterDef filter = new FilterDef();
		filter.setFilterName("upload");
		filter.setFilter(new ExtensionFileUploadFilter());
		// The filter gets the licence and temp folder as init parameters instead of an
		// Environment, so these values must stay in step with environment().
		filter.addInitParameter("licenseFilePath", LICENSE_FILE);
		filter.addInitParameter("tempRepository", TEMP.getPath());
		context.addFilterDef(filter);
		FilterMap map = new FilterMap();
		map.setFilterName("upload");
		// Only the upload path is filtered; downloads and the zip under /files reach the servlet
		// without multipart parsing.
		map.addURLPatternDecoded("/files/upload");
		context.addFilterMap(map);

		AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
		// Both classes are registered by hand because nothing scans for components; the
		// controller's /upload mapping then answers at /spring/upload.
		spring.register(ExampleSpring.class, ExampleSpring.FilesController.class);
		// Load-on-startup makes DispatcherServlet build the Spring context when Tomcat starts
		// rather than on the first request.
		Tomcat.addServlet(context, "spring", new DispatcherServlet(spring)).setLoadOnStartup(1);
		context.addServletMappingDecoded("/spring/*", "spring");

		tomcat.start();
		// getLocalPort reports the bound port, so example.port=0 prints the free port Tomcat
		// picked.
		System.out.println("[DEXTNJ: ExampleServer.main] Example on http://localhost:" + tomcat.getConnector().getLocalPort() + "/, folder " + FOLDER + ", licence " + LICENSE_FILE);
		// Blocks the main thread until Tomcat's server is shut down.
		tomcat.getServer().await();
	}

	public static class FilesServlet extends HttpServlet {

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// The filter has parsed the body already; prepare takes its result.
			FileUpload upload = new FileUpload(request, environment());
			// prepare must run before saveAll, and the finally block closes the upload even when
			// saving or writing fails.
			try {
				upload.prepare();
				upload.saveAll(FOLDER.getPath());
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				// Writes one line per file as field: saved name, then one line per form field as
				// field=value.
				for (FileItem item : upload.getFileItems()) {
					out.println(item.getFieldName() + ": " + item.getLastSavedFilename());
				}
				for (FormItem item : upload.getFormItems()) {
					out.println(item.getFieldName() + "=" + item.getValue());
				}
			} finally {
				upload.close();
			}
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// The download name is written in the response's encoding.
			response.setCharacterEncoding("UTF-8");
			FileDownload download = new FileDownload();
			// getPathInfo is the part after /files, so /files/zip yields /zip.
			if ("/zip".equals(request.getPathInfo())) {
				download.downloadZip(request, response, null, FOLDER.getPath(), false, TEMP.getPath(), "UTF-8", false);
			} else {
				// Any other GET is a download by name; a missing name parameter gives null, and
				// new File(null) throws NullPointerException.
				download.download(request, response, new File(FOLDER, new File(request.getParameter("name")).getName()));
			}
		}
	}
}
