/*
 * Stand-in for the book store's download server, which can't be had here: a small HTTP server on
 * 127.0.0.1:80, where stubs/hosts points the store's host names. Every GET is answered with the
 * bytes of one book file, status 200 and its Content-Length, or 404 while that file doesn't exist.
 * Requests are answered concurrently. dropAfter makes the connection drop partway, as a network does.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookServer {

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private volatile int dropAfter = -1;

	/**
	 * Starts serving the book file.
	 * @param book the file that every GET is answered with
	 */
	public BookServer(File book) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.setExecutor(executor);
		server.createContext("/", exchange -> {
			try {
				if (!book.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				exchange.sendResponseHeaders(200, book.length());
				try (OutputStream out = exchange.getResponseBody()) {
					if (dropAfter < 0) Files.copy(book.toPath(), out);
					else out.write(Files.readAllBytes(book.toPath()), 0, dropAfter);
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	/** From now on each body breaks off after that many bytes: the connection is closed short of its length. */
	public void dropAfter(int bytes) {
		dropAfter = bytes;
	}

	/** Stops serving and closes every connection. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}
}
