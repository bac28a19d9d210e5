/*
 * Runs an embedded Jetty server whose single servlet handles every path and dispatches on the path
 * info: POST /upload saves each non-empty "file" item into the folder and, when the item is
 * recognised as an image, also writes a half-ratio JPEG copy; POST /config and /largeupload pass
 * the request to the uploader; GET /download sends a named file from the folder. Every handler
 * reads and writes only under the folder path fixed at construction. CrossUploaderException
 * messages are written back as plain text, and unknown paths get 404.
 */
package com.mitabex.example;

import com.mitabex.crossuploader.CrossUploaderException;
import com.mitabex.crossuploader.FileDownload;
import com.mitabex.crossuploader.FileItem;
import com.mitabex.crossuploader.FileUpload;
import com.mitabex.image.ImageProp;
import com.mitabex.image.ImageTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * 예제: 내장 Jetty 에서 CrossUploader 를 호출하는 서블릿 하나
 * usage: ExampleServer [port] [folder]
 */
public class ExampleServer extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String CHARSET = "UTF-8";

	private final String _dirPath;

	public ExampleServer(File dir) {
		// The trailing separator lets handlers append a bare file name directly, as the download
		// handler does.
		_dirPath = dir.getPath() + File.separator;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// Defaults to "uploads" under the working directory, made absolute so the printed path and
		// saved paths are unambiguous.
		File dir = new File(args.length > 1 ? args[1] : "uploads").getAbsoluteFile();
		dir.mkdirs();

		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ExampleServer(dir)), "/*");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		System.out.println("CrossUploader example: http://localhost:" + port + "/ folder " + dir);
		// Blocks main until the server stops.
		server.join();
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain;charset=" + CHARSET);
		try {
			FileUpload upload = new FileUpload(request, response, CHARSET);
			if ("/upload".equals(request.getPathInfo())) {
				upload.startUpload(_dirPath);
				FileItem[] items = upload.getFileItems("file");
				for (int i = 0; items != null && i < items.length; i++) {
					// Empty items are skipped, so they are neither saved nor reported.
					if (items[i].isEmptyFile()) continue;
					items[i].save();
					response.getWriter().println(items[i].getLastSavedFileName() + " " + items[i].getFileSize());
					// A null result means no half-size copy is written for this item.
					ImageTool image = ImageTool.getImage(items[i]);
					if (image != null) {
						ImageProp prop = new ImageProp();
						prop.setFormatName("jpg");
						prop.setRatio(0.5f);
						File half = new File(image.convertAs(prop, _dirPath, items[i].getFileNameWithoutFileExt() + "_half.jpg"));
						response.getWriter().println(half.getName() + " " + half.length());
					}
				}
			} else if ("/config".equals(request.getPathInfo())) {
				upload.startConfig(_dirPath);
			} else if ("/largeupload".equals(request.getPathInfo())) {
				upload.startLargeUpload(_dirPath);
				// Only the request that reports "COMPLETION" saves the file and prints its name
				// and size; other requests print nothing here.
				if ("COMPLETION".equals(upload.getLargeUploadStatus())) {
					FileItem item = upload.getFileItem("CU_FILE");
					item.save();
					response.getWriter().println(item.getLastSavedFileName() + " " + item.getFileSize());
				}
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (CrossUploaderException e) {
			response.getWriter().println(e.getMessage());
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!"/download".equals(request.getPathInfo()) || request.getParameter("name") == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// getName keeps only the last path element, so "../a/b.txt" becomes "b.txt" inside the
		// folder.
		File file = new File(_dirPath + new File(request.getParameter("name")).getName());
		try {
			FileDownload download = new FileDownload(request, response, CHARSET);
			if ("true".equals(request.getParameter("stream"))) {
				// A missing or non-regular file gives a null stream, and its length() is 0.
				InputStream stream = file.isFile() ? new FileInputStream(file) : null;
				download.startStreamDownload(stream, file.getName(), file.length(), true);
			} else {
				download.startDownload(file.getPath(), true, true);
			}
		} catch (CrossUploaderException e) {
			response.setContentType("text/plain;charset=" + CHARSET);
			response.getWriter().println(e.getMessage());
		}
	}
}
