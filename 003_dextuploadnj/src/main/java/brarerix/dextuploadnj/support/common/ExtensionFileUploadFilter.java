package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.EnvironmentInitializer;
import brarerix.dextuploadnj.EnvironmentProvider;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.MultipartCollection;
import brarerix.dextuploadnj.MultipartFileItem;
import brarerix.dextuploadnj.MultipartFormItem;
import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.MultipartType;
import brarerix.dextuploadnj.NJIoUtil;
import brarerix.dextuploadnj.NJStringUtil;
import brarerix.dextuploadnj.parser.MultipartFormDataParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 멀티파트 POST 요청을 한 번 분석하여 그 결과(MultipartCollection)와 Environment 를 요청 속성으로 다음 단계에 넘기는 서블릿 필터입니다.
 * <p>DEXT_EXTENSION_ACTION 폼 필드가 있는 요청은 확장(이어 올리기) 업로드로 처리합니다.</p>
 */
public class ExtensionFileUploadFilter implements Filter {

	private static final String DEXT_EXTENSION_ACTION = "DEXT_EXTENSION_ACTION";
	private static final String DEXT_EXTENSION_ACTION_TYPE_PREPARING = "preparing";
	private static final String DEXT_EXTENSION_ACTION_TYPE_ATTACHING = "attaching";
	private static final String DEXT_EXTENSION_ACTION_TYPE = "type";
	private static final String DEXT_EXTENSION_ACTION_KEY = "key";
	private static final String DEXT_EXTENSION_ACTION_NAME = "name";
	private static final String DEXT_EXTENSION_ACTION_LOCAL = "local";
	private static final String DEXT_EXTENSION_ACTION_SIZE = "size";
	private static final String DEXT_EXTENSION_ACTION_MODIFIED = "modified";

	/**
	 * 필터의 환경설정 객체
	 */
	protected final Environment environment = new Environment();
	private ExtensionCleaner cleaner;

	public ExtensionFileUploadFilter() {
	}

	/**
	 * 속성 파일과 init-param 으로 환경설정을 초기화하고, enableCleaner 이면 ExtensionCleaner 를 시작합니다.
	 */
	@Override
	public void init(final FilterConfig config) throws ServletException {
		environment.setMaxFileSize(0);
		environment.setMaxTotalSize(0);
		environment.setTempRepository(System.getProperty("java.io.tmpdir"));

		initFromFileProperties(config);
		// Filter parameters are applied after the properties file, so they take effect last.
		initFromFilterParameters(config);

		// The filter always raises an error on a filtered part and ignores the compact setting.
		environment.setFilterAction(FilterAction.Error);
		environment.setCompact(false);

		config.getServletContext().setAttribute("DEXTUploadNJExtensionFileEnvironment", this.environment);

		// The cleaner runs while this filter is alive and is stopped in destroy().
		if (this.environment.isEnableCleaner()) {
			this.cleaner = new ExtensionCleaner(environment);
			this.cleaner.start();
		}
	}

	@Override
	public void destroy() {
		try {
			if (null != this.cleaner && this.cleaner.isAlive()) {
				// The stop flag is set before the interrupt, so a cleaner woken from sleep sees it
				// and exits.
				this.cleaner.stopCleaner();
				this.cleaner.interrupt();
			}
		} catch (Exception ignore) {
			// NOP
		}
	}

	private void initFromFileProperties(final FilterConfig config) throws ServletException {
		InputStream is = null;
		try {
			is = this.getInputStreamFromFileProperties(config);

			if (null != is) {
				EnvironmentProvider provider = new FilePropertiesProvider(is);
				EnvironmentInitializer initializer = new ExtensionEnvironmentInitializer(config.getServletContext(), provider);
				initializer.initialize(this.environment);
			}
		} catch (Exception e) {
			// Any failure, including a configured properties file that cannot be found, aborts
			// filter initialization.
			throw new ServletException(e);
		} finally {
			NJIoUtil.closeIO(is);
		}
	}

	private void initFromFilterParameters(final FilterConfig config) {
		EnvironmentProvider provider = new FilterParamsProvider(config);
		EnvironmentInitializer initializer = new ExtensionEnvironmentInitializer(config.getServletContext(), provider);
		initializer.initialize(this.environment);
	}

	/**
	 * filterConfigLocation init-param 이 가리키는 속성 파일을 엽니다.
	 * <ul>
	 * <li>절대 경로: 파일 시스템의 파일</li>
	 * <li>classpath: 로 시작: 클래스패스의 리소스 (예: classpath:dextuploadnj/dextuploadnj-uploadfilter-custom.properties)</li>
	 * <li>그 외의 상대 경로: 웹 애플리케이션 루트 기준 (예: /WEB-INF/dextuploadnj-uploadfilter-custom.properties)</li>
	 * </ul>
	 * init-param 이 없으면 클래스패스의 기본 속성 파일을 사용하며, 그것도 없으면 null 을 반환합니다.
	 */
	private InputStream getInputStreamFromFileProperties(final FilterConfig config) throws IOException {
		InputStream is = null;
		String configPath = config.getInitParameter("filterConfigLocation");

		if (null != configPath) {
			File fileConfig = new File(configPath);
			if (fileConfig.isAbsolute()) {
				if (true == fileConfig.exists() && true == fileConfig.canRead()) {
					is = new FileInputStream(fileConfig);
				} else {
					throw new DEXTUploadNJExtensionUploadFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: ExtensionFileUploadFilter.getInputStreamFromFileProperties] The %s file was not found, or we don't have permission to read it.", configPath));
				}
			} else {
				if (configPath.startsWith("classpath:")) {
					is = this.getClass().getClassLoader().getResourceAsStream(configPath.substring("classpath:".length()));
				} else {
					is = new FileInputStream(config.getServletContext().getRealPath(configPath));
				}
				if (null == is) {
					throw new DEXTUploadNJExtensionUploadFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: ExtensionFileUploadFilter.getInputStreamFromFileProperties] The %s file was not found, or we don't have permission to read it.", configPath));
				}
			}
		} else {
			is = this.getClass().getClassLoader().getResourceAsStream("dextuploadnj/dextuploadnj-uploadfilter-default.properties");
		}
		return is;
	}

	/**
	 * 요청을 처리합니다. 멀티파트 POST 요청만 분석하며, 분석 결과와 Environment 를 요청 속성
	 * "DEXTUploadNJExtensionFileUploadResult", "DEXTUploadNJExtensionFileEnvironment" 로 넘깁니다.
	 *
	 * @param req 요청
	 * @param res 응답
	 * @return 필터 체인을 계속 수행해야 하면 true, 응답을 이미 보낸 경우는 false
	 * @throws IOException IO 예외
	 * @throws ServletException 분석 중 오류가 발생한 경우
	 */
	protected boolean process(final ServletRequest req, final ServletResponse res) throws IOException, ServletException {
		boolean callChain = true;
		HttpServletRequest request = (HttpServletRequest) req;

		if (true == MultipartFormDataParser.isMultipartFromData(request)) {
			MultipartCollection collection = new MultipartCollection();
			ExtensionStatus status = null;

			try {
				status = this.parseData(this.environment, request, collection);
			} catch (DEXTUploadNJException e) {
				throw new ServletException(e);
			}
			// Preparing and Attaching are answered directly to the client. Done, or a request with
			// no action field, continues down the chain.
			switch (status.getActionType()) {
			case Preparing:
			case Attaching: {
				// The status is written to its status file before replying, so the next request
				// can restore it through the key.
				ExtensionStatus.serialize(status);

				HttpServletResponse response = (HttpServletResponse) res;
				String encoding = this.environment.getCharEncoding();
				if (null == encoding)
					encoding = "UTF-8";

				response.setCharacterEncoding(encoding);
				response.setContentType("text/plain");
				response.getWriter().write(status.toResponseString());
				callChain = false;
			}
				break;
			default:
				// Downstream components (FileUpload, the Spring integration) read these attributes.
				request.setAttribute("DEXTUploadNJExtensionFileUploadResult", collection);
				request.setAttribute("DEXTUploadNJExtensionFileEnvironment", this.environment);
				callChain = true;
				break;
			}
		}
		return callChain;
	}

	@Override
	public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain) throws IOException, ServletException {
		if (true == this.process(req, res)) {
			chain.doFilter(req, res);
		}
	}

	/**
	 * Parses the multipart request, handling the DEXT_EXTENSION_ACTION field and the attached file
	 * parts.
	 */
	private ExtensionStatus parseData(final Environment environment, final HttpServletRequest request, final MultipartCollection collection) throws IOException {
		FileItem file = null;
		MultipartItem item = null;
		MultipartFormDataParser ps = null;

		String charsetName = environment.getCharEncoding();
		String fieldName = null;
		String fieldValue = null;
		try {
			ExtensionStatus status = new ExtensionStatus();
			if (null == charsetName) {
				ps = new MultipartFormDataParser(environment, request);
			} else {
				ps = new MultipartFormDataParser(environment, request, charsetName);
			}
			// The current status is passed on every call, so parts after the action field see the
			// status object replaced below.
			while (null != (item = ps.parseNextItem(status))) {
				fieldName = item.getFieldName();
				if (null == fieldName)
					continue;

				if (MultipartType.Form == item.getItemType()) {
					fieldValue = item.getValue();

					if (fieldName.equals(DEXT_EXTENSION_ACTION)) {
						Scanner scn = new Scanner(fieldValue);
						String[] tokens = null;
						String keyName = null, keyValue = null;
						while (true == scn.hasNextLine()) {
							// "name=a=b.txt" gives key "name" and value "a=b.txt"; a line with no
							// "=" gets an empty value. Values are trimmed; keys are not.
							tokens = scn.nextLine().split("=", 2);
							keyName = tokens[0];
							keyValue = (tokens.length == 2) ? tokens[1].trim() : "";
							if (true == keyName.equals(DEXT_EXTENSION_ACTION_TYPE) && true == keyValue.equals(DEXT_EXTENSION_ACTION_TYPE_PREPARING)) {
								status.setActionType(ExtensionActionType.Preparing);
							} else if (true == keyName.equals(DEXT_EXTENSION_ACTION_TYPE) && true == keyValue.equals(DEXT_EXTENSION_ACTION_TYPE_ATTACHING)) {
								status.setActionType(ExtensionActionType.Attaching);
							} else if (true == keyName.equals(DEXT_EXTENSION_ACTION_KEY)) {
								status.setKey(keyValue);
							} else if (true == keyName.equals(DEXT_EXTENSION_ACTION_NAME)) {
								status.setFilename(keyValue);
							} else if (true == keyName.equals(DEXT_EXTENSION_ACTION_LOCAL)) {
								status.setRemotePath(keyValue);
							} else if (true == keyName.equals(DEXT_EXTENSION_ACTION_SIZE)) {
								status.setFileSize(Long.parseLong(keyValue));
							} else if (true == keyName.equals(DEXT_EXTENSION_ACTION_MODIFIED)) {
								status.setModified(keyValue);
							}
						}
						scn.close();

						if (status.getActionType() == ExtensionActionType.Preparing) {
							// An empty key marks the first Preparing request; a non-empty key asks
							// to resume from the stored status.
							if (status.getKey().isEmpty()) {
								status = makeNewPreparingStatus(environment, status);
							} else {
								status = updateExtensionStatus(environment, status);
							}
						} else if (status.getActionType() == ExtensionActionType.Attaching) {
							status = updateExtensionStatus(environment, status);
						} else {
							throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: ExtensionFileUploadFilter.parseData] There is a extension file upload request but the data to DEXT_EXTENSION_ACTION_TYPE is omitted.");
						}
					} else {
						// The action field itself is never added to the collection.
						collection.addItem(new MultipartFormItem(item));
					}
				} else if (MultipartType.File == item.getItemType()) {
					file = new MultipartFileItem(environment, item);

					// The action field must come before the file part in the body.
					if (ExtensionActionType.Attaching == status.getActionType()) {
						status.setLocalFileSize(file.getFileSize());
						// The file goes into the collection only once the upload is complete, and
						// Done makes process hand the collection down the chain.
						if (status.isDone()) {
							status.setActionType(ExtensionActionType.Done);
							collection.addItem(file);
						}
					} else {
						collection.addItem(file);
					}
				}
			}
			return status;
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Makes a new status for a first Preparing request: an empty DEXT*.DXT temp file and the path
	 * of its status file (*.DXT.EXTENSION), whose encoded path is the key.
	 */
	private ExtensionStatus makeNewPreparingStatus(final Environment environment, final ExtensionStatus requestStatus) {
		ExtensionStatus status = new ExtensionStatus();
		try {
			File tempDir = new File(environment.getTempRepository());
			if (!tempDir.exists() && !tempDir.mkdirs()) {
				throw new DEXTUploadNJExtensionUploadFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: ExtensionFileUploadFilter.makeNewPreparingStatus] The temporary directory[%s] creation failed!", tempDir.getAbsolutePath()));
			}
			File tempFile = File.createTempFile("DEXT", ".DXT", tempDir);
			File statusFilePath = new File(tempDir, tempFile.getName().concat(".EXTENSION"));
			status.setLocalFilePath(tempFile.getCanonicalPath());
			status.setLocalFileSize(tempFile.length());
			status.setStatusFilePath(statusFilePath.getCanonicalPath());

			status.setFilename(requestStatus.getFilename());
			status.setFileSize(requestStatus.getFileSize());
			status.setRemotePath(requestStatus.getRemotePath());
			status.setActionType(ExtensionActionType.Preparing);
			status.setModified(requestStatus.getModified());
			status.setKey(ExtensionCryptor.encode(statusFilePath.getCanonicalPath()));
			return status;
		} catch (IOException e) {
			throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: ExtensionFileUploadFilter.makeNewPreparingStatus]", e);
		}
	}

	/**
	 * Restores the status stored for the request's key.
	 */
	private ExtensionStatus updateExtensionStatus(final Environment environment, final ExtensionStatus requestStatus) {
		ExtensionStatus status = new ExtensionStatus();
		try {
			String statusFilePath = NJStringUtil.isNullOrWhiteSpace(requestStatus.getStatusFilePath()) ?
					ExtensionCryptor.decode(requestStatus.getKey()) : requestStatus.getStatusFilePath();

			// The path comes from decoding the client-sent key, so it must resolve inside the
			// temporary repository; a path outside it is handled like a missing status file.
			if (false == this.isInTempRepository(environment, statusFilePath)) {
				throw new FileNotFoundException(String.valueOf(statusFilePath));
			}
			status = ExtensionStatus.deserialize(statusFilePath);
			status.setKey(requestStatus.getKey());
			status.setActionType(requestStatus.getActionType());
		} catch (FileNotFoundException e) {
			// When no status is stored, Preparing falls back to a fresh upload, while Attaching
			// cannot continue.
			if (ExtensionActionType.Preparing == requestStatus.getActionType()) {
				return makeNewPreparingStatus(environment, requestStatus);
			} else if (ExtensionActionType.Attaching == requestStatus.getActionType()) {
				throw new DEXTUploadNJExtensionUploadFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: ExtensionFileUploadFilter.updateExtensionStatus] File cannot be appended because the status information does not exist for the key(%s).", requestStatus.getKey()));
			}
		}

		// If the stored and requested file metadata differ, the file has changed since
		// preparation. Preparing then restarts; Attaching fails.
		if (false == this.validStatus(status, requestStatus)) {
			if (ExtensionActionType.Preparing == requestStatus.getActionType()) {
				status = makeNewPreparingStatus(environment, requestStatus);
			} else if (ExtensionActionType.Attaching == requestStatus.getActionType()) {
				throw new DEXTUploadNJExtensionUploadFailedException(String.format(Locale.ENGLISH, "[DEXTNJ: ExtensionFileUploadFilter.updateExtensionStatus] File cannot be appended because the status information does not correspond for the key(%s).", requestStatus.getKey()));
			}
		} else {
			// The local size is re-read from disk so the client resumes at the byte count actually
			// stored. A missing temporary file counts as 0 bytes.
			File tempFile = new File(status.getLocalFilePath());
			if (tempFile.exists()) {
				status.setLocalFileSize(tempFile.length());
			} else {
				status.setLocalFileSize(0);
			}
		}

		return status;
	}

	/**
	 * Checks whether the path is located inside the temporary repository.
	 */
	private boolean isInTempRepository(final Environment environment, final String path) {
		if (null == path || null == environment.getTempRepository()) {
			return false;
		}
		try {
			String base = new File(environment.getTempRepository()).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator is appended so that a sibling directory sharing the prefix does not
			// match.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * All four fields must match; a difference in any one invalidates the stored status.
	 */
	private boolean validStatus(final ExtensionStatus source, final ExtensionStatus target) {
		boolean bSize = source.getFileSize() == target.getFileSize();
		boolean bFilename = source.getFilename().equals(target.getFilename());
		boolean bRemotePath = source.getRemotePath().equals(target.getRemotePath());
		boolean bModified = source.getModified().equals(target.getModified());
		return bSize && bFilename && bRemotePath && bModified;
	}
}
