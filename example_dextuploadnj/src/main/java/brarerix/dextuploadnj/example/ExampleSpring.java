package brarerix.dextuploadnj.example;

import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.support.spring.DEXTUploadNJDirectoryToZipDownloadView;
import brarerix.dextuploadnj.support.spring.DEXTUploadNJFileDownloadView;
import brarerix.dextuploadnj.support.spring.DEXTUploadNJMultipartResolver;

import java.io.File;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * The Spring MVC part of the example: the multipartResolver bean and one controller.
 */
@Configuration
@EnableWebMvc
public class ExampleSpring {

	/**
	 * The bean takes its name from this method, and DispatcherServlet finds a multipart resolver
	 * only under the name multipartResolver.
	 */
	@Bean
	public DEXTUploadNJMultipartResolver multipartResolver() {
		DEXTUploadNJMultipartResolver resolver = new DEXTUploadNJMultipartResolver();
		// The Environment supplies the licence file and TEMP as the parser's temporary repository.
		resolver.setEnvironment(ExampleServer.environment());
		return resolver;
	}

	@Controller
	public static class FilesController {

		@PostMapping(value = "/upload", produces = "text/plain;charset=UTF-8")
		@ResponseBody
		public String upload(@RequestParam("file") MultipartFile file) {
			// The resolver hands out DEXTUploadNJMultipartFile, which is also a FileItem.
			FileItem item = (FileItem) file;
			item.save(ExampleServer.FOLDER.getPath());
			// save must come first, since getLastSavedFilename describes this item's most recent
			// save.
			return item.getLastSavedFilename() + "\n";
		}

		@GetMapping("/download")
		public View download(@RequestParam("name") String name) {
			// Drops any directories from the request, so x/y/report.pdf is looked up as report.pdf
			// directly inside FOLDER.
			DEXTUploadNJFileDownloadView view = new DEXTUploadNJFileDownloadView(new File(ExampleServer.FOLDER, new File(name).getName()));
			view.setCharsetName("UTF-8");
			return view;
		}

		@GetMapping("/zip")
		public View zip() {
			DEXTUploadNJDirectoryToZipDownloadView view = new DEXTUploadNJDirectoryToZipDownloadView(ExampleServer.FOLDER.getPath());
			// The temporary zip is placed under TEMP, not inside the folder that is being zipped.
			view.setTempZipRepositoryPath(ExampleServer.TEMP.getPath());
			view.setCharsetName("UTF-8");
			return view;
		}
	}
}
