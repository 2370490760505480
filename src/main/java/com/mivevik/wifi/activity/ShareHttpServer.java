/*
 * Serves one file over HTTP. The request path is resolved against external storage, and a reply is
 * sent only when it names as.apk at the storage root. That reply holds either the whole file or
 * one byte range of it. Every other request, and any request whose handling throws, is passed to
 * the base class's serve. getInstance gives one shared server on port 10000, and start and stop
 * flip the running flag so the underlying server is started or stopped at most once per
 * transition.
 */
package com.mivevik.wifi.activity;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ShareHttpServer extends NanoHttpServer {
	private static final String TAG = "NanoHTTPServer";
	private static final String MIME_APK = "application/vnd.android.package-archive";
    /**
     * Set before super.start and reset if that throws, so a failed start leaves it false and a
     * later start can try again.
     */
    public boolean running = false;
    public static ShareHttpServer instance;
    private boolean ready = false;
    private Context context;

    public ShareHttpServer(int port) {
        super(port);
    }
    
    public static synchronized ShareHttpServer getInstance() {
		if (instance == null) {
			// The shared instance always uses port 10000; a server built directly with another
			// port is a separate object that getInstance never returns.
			instance = new ShareHttpServer(10000);
		}
		return instance;
    }
    
    
    @Override
	public NanoHttpServer.Response serve(Request session) {
        String range = null;
    	Log.v(TAG, "serve0");
        try {
            String uri = session.getUri();
            Log.v(TAG, "url = " + uri);
            Log.v(TAG, "serve1");
            if (uri == null) {
            	Log.e(TAG, "url is null");
            	return super.serve(session);
            }
            // read the Range header from the request headers
            Map<String, String> headers = session.getHeaders();
            // Keys are compared exactly, so the header is found only if the map holds it under the
            // lowercase key "range".
            for (String key : headers.keySet()) {
            	if ("range".equals(key)) {
            		range = headers.get(key);
            		Log.v(TAG, "range1 = " + range);
            	}
            }
            
            File baseDir = Environment.getExternalStorageDirectory();
            // The URI is appended as is, so a storage path of /sdcard and a URI of /as.apk give
            // /sdcard/as.apk; the checks below decide whether that path is served.
            String filePath = baseDir + uri;
            Log.v(TAG, "shareAppActivity.mRunningApkPath = "
            		+ ShareAppActivity.apkPath);
            Log.v(TAG, "filePath = " + filePath);
            File file = new File(filePath);
            // Only the shared package, as.apk at the storage root, is served.
            if (file.exists() && isInside(baseDir, file)
                    && file.getCanonicalFile().equals(new File(baseDir, "as.apk").getCanonicalFile())) {
            	// Both sides are compared in canonical form, so a path such as /sub/../as.apk
            	// resolves to the same file and is served, while any other file, even one inside
            	// storage, is not.
            	Response fileResponse = null;
            	Log.v(TAG, "serve2");
            	if (range == null) {
            		Log.v(TAG, "serve3");
                    FileInputStream stream = new FileInputStream(file);

                    // A request without a Range gets status 200 with the whole file stream, and
                    // Content-Length is taken from the file size.
                    fileResponse = new Response(Response.Status.OK, MIME_APK, stream);

                    fileResponse.addHeader("Content-Length", String.valueOf(file.length()));
                } else {
                    Log.v(TAG, "serve4");
                    fileResponse = serveRange(file, range, MIME_APK);
                    Log.v(TAG, "range2 = " + range);
                }
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                cal.setTimeInMillis(file.lastModified());
                // The time is formatted in GMT with US day and month names, so a lastModified of 0
                // gives "Thu, 01 Jan 1970 00:00:00 GMT".
                fileResponse.addHeader("Last-Modified", String.format(Locale.US, "%ta, %<td %<tb %<tY %<tT GMT", cal));
                Log.v(TAG, "serve5");
                return fileResponse;
            } else {
            	Log.e(TAG, "file is null");
            	Log.v(TAG, "serve6");
            }
            Log.v(TAG, "serve7");
            return super.serve(session);
        } catch (Exception e) {
            Log.e(TAG, "HttpServer serve:", e);
        }
        // Reached when any step above throws, for example when Long.parseLong rejects a Range
        // number, so the client gets the base reply rather than a partial one.
        return super.serve(session);
    }

    /**
     * Compares canonical paths; appending the separator keeps /sdcard2/x from counting as inside
     * /sdcard.
     */
    private static boolean isInside(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    private Response serveRange(File file,String range,String mimeType) throws IOException {
    	Log.v(TAG, "serve8");
    	// The first six characters are dropped without checking them, so "bytes=100-199" leaves
    	// "100-199".
    	String rangeValue = range.trim().substring("bytes=".length());
        long fileLength = file.length();
        long start,end;
        // Suffix form: "-500" on a 2000-byte file gives start 1500 and end 1999, which is the last
        // 500 bytes.
        if (rangeValue.startsWith("-")) {
        	Log.v(TAG, "serve9");
        	end = fileLength - 1;
        	start = fileLength
                    - Long.parseLong(rangeValue.substring("-".length()));
        } else {
        	Log.v(TAG, "serve10");
        	// "100-" splits into one element, so end becomes the last byte, while "100-199" gives
        	// 100 to 199.
        	String[] ranges = rangeValue.split("-");
            start = Long.parseLong(ranges[0]);
            end = ranges.length > 1 ? Long.parseLong(ranges[1]) : fileLength - 1;
        }
        // An end beyond the file is clamped, so "0-99999" on a 2000-byte file ends at 1999.
        if (end > fileLength - 1) {
        	end = fileLength - 1;
        }
        Response res = null;
        // A start past the end, such as "3000-" on a 2000-byte file (end 1999), gets 416 with the
        // raw Range text as the body.
        if (start <= end) {
        	Log.v(TAG, "serve11");
        	long contentLength = end - start + 1;
            InputStream fileInputStream = new FileInputStream(file);
            fileInputStream.skip(start);
            // NanoHTTPD sends all the bytes available() reports, so the stream holds just the range.
            byte[] part = new byte[(int) contentLength];
            new DataInputStream(fileInputStream).readFully(part);
            fileInputStream.close();
            fileInputStream = new ByteArrayInputStream(part);

            Log.v(TAG, "start = " + start);
            Log.v(TAG, "end = " + end);

            res = new Response(Response.Status.PARTIAL_CONTENT, mimeType,fileInputStream);
            // Both bounds are inclusive, so start 100 and end 199 of 2000 give "bytes
            // 100-199/2000" and a Content-Length of 100.
            res.addHeader("Content-Range", "bytes " + start + "-" + end+ "/" + fileLength);
            res.addHeader("Content-Length", "" + contentLength);

            Log.v(TAG, "contentLength = " + contentLength);
            Log.v(TAG, "response = " + res);
        } else {
        	Log.v(TAG, "serve12");
        	res = new Response(Response.Status.RANGE_NOT_SATISFIABLE,MIME_APK, range);
        }
        return res;
    }

    
    @Override
    public synchronized void start() {
    	Log.v(TAG, "server will start");
    	if (!running) {
    		running = true;
        	try {
        		super.start();
            } catch (IOException e) {
            	Log.e(TAG, "", e);
            	running = false;
            }
    	}
    }
    
    public void setContext(Context context) {
        this.context = context;
    }
    
    @Override
    public synchronized void stop() {
        if (running) {
            super.stop();
            running = false;
        }
    }
    
}
