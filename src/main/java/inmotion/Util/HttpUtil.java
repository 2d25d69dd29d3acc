/*
 * Wraps one shared AsyncHttpClient for JSON and binary requests, and adds blocking helpers that
 * save a URL to a file and unpack a zip into a directory. The asynchronous calls return at once
 * and report through their handlers, while downloadFile and Unzip do their I/O on the calling
 * thread.
 */
package inmotion.Util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HttpUtil {

	/**
	 * One client for the whole app with an 8000 ms timeout; every helper here and any caller of
	 * getClient shares its settings.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	static{
		client.setTimeout(8000);
	}
	public static AsyncHttpClient getClient(){
		return client;
	}
	
	/**
	 * Passing a Context ties the request to it, so cancelRequest with the same Context can stop it
	 * later.
	 */
	public static void doPost(Context context, String url, RequestParams param, JsonHttpResponseHandler res) throws Exception{
		client.post(context, url, param, res);
	}
	
	public static void doPost(String url, RequestParams param, JsonHttpResponseHandler res) throws Exception{
		client.post(url, param, res);
	}
	
	public static void doGet(Context context, String url, RequestParams param, JsonHttpResponseHandler res) throws Exception{
		client.get(context, url, param, res);
	}
	
	public static void doGet(String url, RequestParams param, JsonHttpResponseHandler res) throws Exception{
		client.get(url, param, res);
	}
	
	public static void getUrlBitmap(String url, AsyncHttpResponseHandler res){
		client.get(url, res);
	}
	
	public static void get(String url, RequestParams param, JsonHttpResponseHandler res) throws Exception{
		client.get(url, param, res);
	}
	
	/**
	 * Blocks until the whole body is written to path, overwriting any file there, and returns path
	 * unchanged; errors propagate to the caller.
	 */
	public static  String downloadFile(String urlStr,String path)
			throws Exception {
		URL url = new URL(urlStr);
		URLConnection conn = url.openConnection();
	    // 打开链接   
	    conn.connect();
	    // 读取输入流  
	    InputStream inputStream = conn.getInputStream();  
		FileOutputStream fos = new FileOutputStream(path);
		byte[] buffer = new byte[1024];
		int count = -1;
		try {
			while ((count = inputStream.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}
			fos.flush();
		} finally {
			fos.close();
			inputStream.close();
		}
		return path;
	}
	
	/**
	 * Errors are only logged: a bad entry is skipped and the loop goes on, while a failure opening
	 * the zip ends the whole call, so callers cannot tell success from failure.
	 */
	public static void Unzip(String zipFile, String targetDir) {

		int BUFFER = 4096; // 这里缓冲区我们使用4KB，
		String strEntry; // 保存每个zip的条目名称

		try {
			BufferedOutputStream dest = null; // 缓冲输出流
			FileInputStream fis = new FileInputStream(zipFile);
			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(fis));
			ZipEntry entry; // 每个zip条目的实例
			// Appending x and taking the parent gives the directory that targetDir plus an entry
			// name lands in, whether or not targetDir ends with a separator: "/d/t/" gives "/d/t",
			// while "/d/t" gives "/d".
			String basePath = new File(targetDir + "x").getAbsoluteFile()
					.getParentFile().getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;

			while ((entry = zis.getNextEntry()) != null) {

				try {
					
					byte data[] = new byte[BUFFER];
					strEntry = entry.getName();

					File entryFile = new File(targetDir + strEntry);
					// An entry such as ../evil under /d/t/ resolves to /d/evil, fails this prefix
					// test and is skipped through the catch below.
					if (!entryFile.getCanonicalPath().startsWith(basePrefix)) {
						throw new IOException("Zip entry outside target directory: " + strEntry);
					}
					// A directory entry is made as a directory; the files in it come as entries of their own.
					if (entry.isDirectory()) {
						entryFile.mkdirs();
						continue;
					}
					File entryDir = new File(entryFile.getParent());
					if (!entryDir.exists()) {
						entryDir.mkdirs();
					}

					FileOutputStream fos = new FileOutputStream(entryFile);
					dest = new BufferedOutputStream(fos, BUFFER);
					int count;
					// Reads only to the end of the current entry; getNextEntry then moves on to
					// the next one.
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (dest != null) {
						dest.close();
					}
				}
			}
			zis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void cancelRequest(Context ctx) {
		client.cancelRequests(ctx, true);
	}

	public static void get(String url, BinaryHttpResponseHandler bHandler) {
		client.get(url, bHandler);
	}
	
}
