package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.MultipartCollection;
import brarerix.dextuploadnj.MultipartFileItem;
import brarerix.dextuploadnj.MultipartFormItem;
import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.parser.MultipartFormDataParser;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.ServletContextAware;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.util.WebUtils;

/**
 * DEXTUpload.NJ를 통한 다중 업로드를 Spring MVC를 할 수 있게 지원하는 MultipartResolver 클래스를 구현한다.
 */
public class DEXTUploadNJMultipartResolver implements MultipartResolver, ServletContextAware {
	/**
	 * Set explicitly or created in setServletContext. Spring applies bean properties before
	 * ServletContextAware callbacks, so a configured environment is not replaced.
	 */
	private Environment environment;

	public DEXTUploadNJMultipartResolver() {
		super();
	}

	public DEXTUploadNJMultipartResolver(ServletContext servletContext) {
		this.setServletContext(servletContext);
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		Environment env = null;
		if (null == this.getEnvironment()) {
			env = new Environment();
			// Temporary uploads go to the servlet container's temp directory.
			env.setTempRepository(WebUtils.getTempDir(servletContext).getPath());
			this.setEnvironment(env);
		}
	}

	/**
	 * DEXTUpload.NJ 환경 객체를 얻는다.
	 * 
	 * @return DEXTUpload.NJ 환경 객체
	 */
	public Environment getEnvironment() {
		return environment;
	}

	/**
	 * DEXTUpload.NJ 환경 객체를 지정한다.
	 * 
	 * @param environment DEXTUpload.NJ 환경을 객체
	 */
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * 다중 업로드 정리: 임시 파일 삭제 <br>
	 * 
	 * @see DEXTUploadNJMultipartFile#deleteTempFile()
	 * 
	 */
	@Override
	public void cleanupMultipart(MultipartHttpServletRequest request) {
		// Only requests produced by this resolver are accepted; any other type throws
		// ClassCastException.
		DEXTUploadNJMultipartHttpServletRequest multipartRequest = 
				(DEXTUploadNJMultipartHttpServletRequest) request;
		
		MultipartCollection multiparts = multipartRequest.getMultipartCollection();
		// Must come before clear(), which drops the items that know their temp files.
		multiparts.deleteTempFiles();
		
		// 종료: 모든 아이템 삭제
		multiparts.clear(); 
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see MultipartFormDataParser#isMultipartFromData(HttpServletRequest)
	 * 
	 */
	@Override
	public boolean isMultipart(HttpServletRequest request) {
		return MultipartFormDataParser.isMultipartFromData(request);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * DEXTUpload.NJ를 통해 업로드 처리 모듈이다. <br>
	 * 
	 * @see MultipartFormDataParser#parseNextItem()
	 * 
	 */
	@Override
	public MultipartHttpServletRequest resolveMultipart(HttpServletRequest request) throws MultipartException {
		MultipartFormDataParser parser = null;
		MultipartCollection multiparts = null;

		try {
			// An already-wrapped request is returned as is, so the body is never parsed twice.
			if (request instanceof DEXTUploadNJMultipartHttpServletRequest) {
				return (DEXTUploadNJMultipartHttpServletRequest) request;
			}
			
			// A collection already stored under this attribute is reused instead of reading the
			// body.
			multiparts = (MultipartCollection) request.getAttribute("DEXTUploadNJExtensionFileUploadResult");
			if (multiparts != null) {
				return new DEXTUploadNJMultipartHttpServletRequest(request, multiparts);
			}
			
			Environment env = this.getEnvironment();

			// 업로드 파싱
			multiparts = new MultipartCollection(); // 멀티파트 아이템 컬렉션
			parser = new MultipartFormDataParser(env, request);
			MultipartItem item = null;
			FileItem fileItem;
			while ((item = parser.parseNextItem()) != null) {
				// Parts without a field name are dropped.
				if (item.getFieldName() == null) {
					continue;
				}
				
				switch (item.getItemType()) {
					case Form:
						multiparts.addItem(new MultipartFormItem(item));
						break;
					case File:
						fileItem = new MultipartFileItem(env, item);
						// compact 모드에서는 적격하지 않은 파일의 임시 파일을 지우고 컬렉션에 넣지 않는다.
						if (env.isCompact() && !fileItem.isEligibleFile()) {
							fileItem.deleteTempFile();
						} else {
							multiparts.addItem(fileItem);
						}
						break;
					default:
						break;
				}
			}

			// 초기화된 업로드 결과 컬렉션을 DEXTUpload.NJ 다중 업로드 폼 요청 객체에 저장
			return new DEXTUploadNJMultipartHttpServletRequest(request, multiparts);
		} 
		catch (DEXTUploadNJException e) {
			// Both handlers wrap the cause in the same MultipartException, after the temp files of
			// the parts parsed before the failure are deleted.
			if (null != multiparts) {
				multiparts.deleteTempFiles();
			}
			throw new MultipartException("Could not parse multipart request.", e);
		} 
		catch (Exception e) {
			if (null != multiparts) {
				multiparts.deleteTempFiles();
			}
			throw new MultipartException("Could not parse multipart request.", e);
		}
		finally {
			// 해제
			if (null != parser) {
				// Runs on every exit path. The parser is still null on the two early returns.
				parser.close();
			}
		}
	}
}
