/*
 * Starts a local HTTP server and calls each HttpUtil helper against it, recording what every
 * handler receives under its own key. /echo returns the method, raw query and body as JSON, which
 * shows where the request parameters travelled. /image.png serves fixed bytes, and /silent holds a
 * request for 15 s without answering. The tests expect that a request tied to a context can be
 * cancelled without its handler ever firing, while an untied request to the silent path fails in a
 * window around 8 s. They also cover downloadFile writing the body to the given path and Unzip
 * extracting an archive. Unzip must skip any entry whose path leads outside the target, and an
 * unreadable archive must create nothing at all.
 */
package inmotion;

import static inmotion.Stubs.pass;
import static inmotion.Stubs.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import inmotion.Util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
	/**
	 * These bytes are served as the image body and compared byte for byte; nothing here reads
	 * their meaning.
	 */
	private static final byte[] IMAGE = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3 };
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private String base;
	/**
	 * Handlers may report from other threads, so results is a concurrent map keyed by request
	 * name.
	 */
	private final Map<String, Object> results = new ConcurrentHashMap<String, Object>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets the sleeping /silent handler run beside the others without holding
		// them up.
		server.setExecutor(Executors.newCachedThreadPool());
		// Answers JSON with the method, the query and the body it got.
		server.createContext("/echo", exchange -> {
			JSONObject answer = new JSONObject();
			try {
				answer.put("method", exchange.getRequestMethod());
				// A request with no query yields null, which String.valueOf turns into the text
				// "null".
				answer.put("query", String.valueOf(exchange.getRequestURI().getRawQuery()));
				answer.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/image.png", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, IMAGE.length);
			exchange.getResponseBody().write(IMAGE);
			exchange.close();
		});
		server.createContext("/silent", exchange -> {
			try {
				Thread.sleep(15000);
			} catch (InterruptedException e) {
				// stopped
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private JsonHttpResponseHandler json(final String name) {
		return new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				results.put(name, result);
			}

			@Override
			public void onFailure(Throwable error) {
				// Failures store the Throwable itself, so a test can tell success from failure by
				// the stored type.
				results.put(name, error);
			}
		};
	}

	private BinaryHttpResponseHandler binary(final String name) {
		return new BinaryHttpResponseHandler() {
			@Override
			public void onSuccess(byte[] data) {
				results.put(name, data);
			}
		};
	}

	@Test
	public void jsonAndBinaryRequestsGoThroughTheSharedClient() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The single data parameter is a JSON string; form encoding turns it into the value
		// checked in form below.
		RequestParams params = new RequestParams("data", "{\"flag\":\"WELCOME\"}");
		HttpUtil.doPost(base + "/echo", params, json("post"));
		HttpUtil.doPost(context, base + "/echo", params, json("contextPost"));
		HttpUtil.doGet(base + "/echo", params, json("get"));
		HttpUtil.doGet(context, base + "/echo", params, json("contextGet"));
		HttpUtil.get(base + "/echo", params, json("plainGet"));
		HttpUtil.getUrlBitmap(base + "/image.png", binary("bitmap"));
		HttpUtil.get(base + "/image.png", binary("binary"));
		// All seven keys differ, so a size of 7 means every handler has answered once.
		waitFor("seven answers", () -> results.size() == 7, 5000);
		String form = "data=%7B%22flag%22%3A%22WELCOME%22%7D";
		for (String post : new String[] { "post", "contextPost" }) {
			// POST helpers must carry the parameters in the body, and the GET helpers below must
			// carry them in the query.
			assertEquals(form, ((JSONObject) results.get(post)).getString("body"));
		}
		for (String get : new String[] { "get", "contextGet", "plainGet" }) {
			assertEquals(form, ((JSONObject) results.get(get)).getString("query"));
		}
		assertArrayEquals(IMAGE, (byte[]) results.get("bitmap"));
		assertArrayEquals(IMAGE, (byte[]) results.get("binary"));
	}

	@Test
	public void aCancelledRequestAnswersNothingAndASilentServerFailsAfterEightSeconds() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Only this request is tied to the context, so cancelRequest(context) stops this one and
		// leaves the untied request running.
		HttpUtil.doGet(context, base + "/silent", null, json("cancelled"));
		long start = System.currentTimeMillis();
		HttpUtil.doGet(base + "/silent", null, json("silent"));
		pass(500);
		HttpUtil.cancelRequest(context);
		// The silent server never answers, so only the client's own timeout can put an entry under
		// "silent".
		waitFor("the timeout", () -> results.containsKey("silent"), 12000);
		long took = System.currentTimeMillis() - start;
		// start is taken just before the untied request, and a failure between 7500 and 11000 ms
		// fits a timeout of about eight seconds.
		assertTrue("failed after " + took + " ms", took >= 7500 && took < 11000);
		assertTrue(results.get("silent") instanceof Throwable);
		assertNull(results.get("cancelled"));
	}

	@Test
	public void downloadFileWritesTheBodyToThePath() throws Exception {
		String path = new File(folder.getRoot(), "image.png").getPath();
		// downloadFile must return the path it wrote to.
		assertEquals(path, HttpUtil.downloadFile(base + "/image.png", path));
		assertArrayEquals(IMAGE, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void unzipExtractsEveryEntryInsideTheTargetAndRefusesTheRest() throws Exception {
		File zip = folder.newFile("fw.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// "../evil.txt" resolves outside the target, and "d/" is a directory entry that
			// "d/b.txt" needs.
			for (String name : new String[] { "a.txt", "../evil.txt", "d/", "d/b.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		File target = new File(folder.getRoot(), "fw");
		HttpUtil.Unzip(zip.getPath(), target.getPath() + File.separator);
		assertEquals("a.txt", new String(Files.readAllBytes(new File(target, "a.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("d/b.txt", new String(Files.readAllBytes(new File(target, "d/b.txt").toPath()), StandardCharsets.UTF_8));
		// evil.txt would land in the folder that holds the target, so that is where its absence is
		// checked.
		assertFalse(new File(folder.getRoot(), "evil.txt").exists());

		File unreadable = folder.newFile("bad.zip");
		Files.write(unreadable.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		File nothing = new File(folder.getRoot(), "nothing");
		HttpUtil.Unzip(unreadable.getPath(), nothing.getPath() + File.separator);
		// An archive that cannot be read must not create even the target directory, and Unzip
		// returns without throwing.
		assertFalse(nothing.exists());
	}
}
