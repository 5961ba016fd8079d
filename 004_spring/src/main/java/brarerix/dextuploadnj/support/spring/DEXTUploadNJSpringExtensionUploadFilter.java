package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.MultipartCollection;
import brarerix.dextuploadnj.support.common.ExtensionFileUploadFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * DEXTUploadNJ.jar 를 이용해서 파일 업로드를 처리하는 Spring-MVC Filter 구현 클래스입니다.
 * <p>업로드 결과가 있으면 요청을 DEXTUploadNJMultipartHttpServletRequest 로 감싸서 다음 필터로 전달하고,
 * 처리가 끝나면 임시 파일을 제거합니다.</p>
 */
public class DEXTUploadNJSpringExtensionUploadFilter extends ExtensionFileUploadFilter {
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		// When process returns false, the chain is not called, so no later filter or handler sees
		// the request.
		if (this.process(req, res)) {
			Object attr = req.getAttribute("DEXTUploadNJExtensionFileUploadResult");
			if (attr != null) {
				MultipartCollection collection = (MultipartCollection)attr;
				// The attribute is removed so that later code reaches the upload result only
				// through the wrapped request.
				req.removeAttribute("DEXTUploadNJExtensionFileUploadResult");
				// 사용자 정의 HttpRequest 객체를 연결한 후 filter chain 을 연속 수행시킨다.
				req = new DEXTUploadNJMultipartHttpServletRequest((HttpServletRequest)req, collection);
				try {
					chain.doFilter(req, res);
				} finally {
					// 업로드 처리로 인해 생성된 임시 파일 제거 (chain 이 예외를 던져도 수행)
					collection.deleteTempFiles();
					collection.clear();
				}
			} else {
				chain.doFilter(req, res);
			}
		}
	}
}
