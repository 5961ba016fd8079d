/*
 * Configures Spring MVC with a custom multipart resolver and one controller that saves an uploaded
 * file, sends back one saved file, or sends the whole saved folder as a zip. Every handler works
 * on ExampleServer.FOLDER, and the resolver and the zip view take their settings from
 * ExampleServer.
 */
package brabevio.example;

import brabevio.engine.FileItem;
import brabevio.support.spring.JKDirectoryToZipDownloadView;
import brabevio.support.spring.JKFileDownloadView;
import brabevio.support.spring.JKMultipartResolver;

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

import java.io.File;

/**
 * The Spring MVC part of the example: the multipartResolver bean and one controller.
 */
@Configuration
@EnableWebMvc
public class ExampleSpring {

    /**
     * Spring names the bean after this method, and DispatcherServlet looks up its multipart
     * resolver only by the name multipartResolver, so renaming the method would leave multipart
     * bodies unparsed.
     */
    @Bean
    public JKMultipartResolver multipartResolver() {
        JKMultipartResolver resolver = new JKMultipartResolver();
        // The resolver gets its configuration from ExampleServer.environment() rather than from
        // setters here.
        resolver.setEnvironment(ExampleServer.environment());
        return resolver;
    }

    @Controller
    public static class FilesController {

        @PostMapping(value = "/upload", produces = "text/plain;charset=UTF-8")
        @ResponseBody
        public String upload(@RequestParam("file") MultipartFile file) {
            // The resolver hands out JKMultipartFile, which is also a FileItem.
            FileItem item = (FileItem) file;
            item.save(ExampleServer.FOLDER.getPath());
            // Called after save because it reports the name that the most recent save of this item
            // wrote under.
            return item.getLastSavedFilename() + "\n";
        }

        @GetMapping("/download")
        public View download(@RequestParam("name") String name) {
            // getName keeps only the last path element of the request parameter, so a name of
            // a/b.txt opens b.txt directly inside FOLDER.
            JKFileDownloadView view = new JKFileDownloadView(new File(ExampleServer.FOLDER, new File(name).getName()));
            view.setCharsetName("UTF-8");
            return view;
        }

        @GetMapping("/zip")
        public View zip() {
            JKDirectoryToZipDownloadView view = new JKDirectoryToZipDownloadView(ExampleServer.FOLDER.getPath());
            // The temporary archive is written under TEMP rather than into the folder being
            // zipped.
            view.setTempZipRepositoryPath(ExampleServer.TEMP.getPath());
            view.setCharsetName("UTF-8");
            return view;
        }
    }
}
