/*
 * Handles file downloads started from a WebView, acting as its DownloadListener. Blob URLs are
 * passed to a script that runs inside the page. Any other URL opens a confirmation dialog. On
 * "yes", the file goes either to a DownloadFile task or to a download-library request that carries
 * the WebView's cookie and user agent. When a library download finishes, the file is handed to an
 * installed viewer app through a content URI from Android N onward, or a file URI before that.
 */
package com.syrorex.lib.ui.control.webview.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.download.library.DownloadImpl;
import com.download.library.DownloadListenerAdapter;
import com.download.library.Extra;
import com.download.library.ResourceRequest;
import com.syrorex.lib.ui.control.webview.model.DownloadFile;
import com.syrorex.lib.ui.control.webview.module.JavaScriptInterface;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.ConcurrentHashMap;

public class Downloader implements DownloadListener {

	private Activity mActivity;
	private SharedPreferences preferences;
	private boolean useInappDownloader;
	private WebView webView;

	/**
	 * useInappDownloader starts false, so downloadDialog takes the download-library branch unless
	 * the field is changed later.
	 */
	public Downloader(Activity activity, WebView webView) {
		this.useInappDownloader = false;
		this.mActivity = activity;
		this.webView = webView;
	}

	protected ConcurrentHashMap<String, ResourceRequest> mDownloadTasks = new ConcurrentHashMap<>();
	/**
	 * Each call builds a fresh request for the URL through the library's shared instance, with its
	 * progress indicator turned on.
	 */
	protected ResourceRequest createResourceRequest(String url) {
		return DownloadImpl.getInstance(mActivity).with(url).setEnableIndicator(true).autoOpenIgnoreMD5();
	}

	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		// blob: URLs point at data held by the page itself, so they are not queued as requests. A
		// script built by JavaScriptInterface is run in the page instead.
		if(url.startsWith("blob:")) {
			Toast.makeText(mActivity.getApplicationContext(), "Downloading blob file to Downloads folder", Toast.LENGTH_SHORT).show();
			// evaluateJavascript exists only from API 19. On older devices only the toast appears
			// for a blob URL.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
				webView.evaluateJavascript(JavaScriptInterface.getBase64StringFromBlobUrl(url), new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {

					}
				});
			}
		} else {
			// Every non-blob URL waits for the user's choice in a dialog before any download
			// begins.
			downloadDialog(url, userAgent, contentDisposition, mimetype);
		}
	}


	/**
	 * Starts the request and reacts to its outcome. The start and progress callbacks only defer to
	 * the adapter; all handling happens in onResult.
	 */
	protected void taskEnqueue(ResourceRequest resourceRequest) {
		resourceRequest.enqueue(new DownloadListenerAdapter() {
			@Override
			public void onStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, Extra extra) {
				super.onStart(url, userAgent, contentDisposition, mimetype, contentLength, extra);

			}
			@Override
			public void onProgress(String url, long downloaded, long length, long usedTime) {
				super.onProgress(url, downloaded, length, usedTime);

			}
			@Override
			public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {

				// A failed download arrives with an error or without a path: it is only logged, with
				// no toast or viewer.
				if (throwable != null || path == null) {
					Log.e("ContentValues", "download failed url:" + url, throwable);
					return super.onResult(throwable, path, url, extra);
				}
				// The logged length is read from the saved file on disk, not from the server's
				// contentLength.
				Log.i("ContentValues", " path:" + path + " url:" + url + " length:" + new File(path.getPath()).length());
				Toast.makeText(mActivity, "Download Complete", Toast.LENGTH_SHORT).show();

				File downloadedFile = new File(path.getPath());

				Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
				Uri contentUri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// The authority must match a FileProvider declared for this package with the
					// ".fileprovider" suffix, or getUriForFile throws.
					contentUri = FileProvider.getUriForFile(mActivity,  mActivity.getPackageName()+".fileprovider", downloadedFile);
					openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					contentUri = Uri.fromFile(downloadedFile);

				}
				// The MIME type is looked up from the URI, so the system picks an app that can
				// open that kind of file.
				openFileIntent.setDataAndType(contentUri, mActivity.getContentResolver().getType(contentUri));
				// Without this check, startActivity would throw ActivityNotFoundException when no
				// installed app handles the type. In that case the file stays saved and nothing
				// opens.
				if (openFileIntent.resolveActivity(mActivity.getPackageManager()) != null) {
					mActivity.startActivity(openFileIntent);
				}
				return super.onResult(throwable, path, url, extra);
			}

		});
	}
	/**
	 * Treats a string as encoded when UTF-8 URL decoding changes it. For example, "a%20b.pdf"
	 * gives true and "a b.pdf" gives false. "a+b.pdf" also gives true, because '+' decodes to a
	 * space. A malformed escape such as "%zz" makes decode throw IllegalArgumentException, so the
	 * result is false.
	 */
	public boolean isUrlEncoded(String url) {
		try {
			String decodedUrl = URLDecoder.decode(url, "UTF-8");
			return !decodedUrl.equals(url);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform is required to support UTF-8, so this branch is not reached in
			// practice.
			throw new RuntimeException("UTF-8 encoding is not supported", e);
		} catch (IllegalArgumentException e) {
			// Handle invalid URL
			return false;
		}
	}
	public void downloadDialog(String url, final String userAgent, String contentDisposition, String mimetype) {
		Log.d("Download", "***** onDownloadStart()");
		Log.d("Download", "***** onDownloadStart() - url : " + url);
		Log.d("Download", "***** onDownloadStart() - userAgent : " + userAgent);
		Log.d("Download", "***** onDownloadStart() - contentDisposition : " + contentDisposition);
		Log.d("Download", "***** onDownloadStart() - mimeType : " + mimetype);
		// The display name is derived from the URL, the Content-Disposition header and the MIME
		// type by Utils.guessFileName.
		String filename = Utils.guessFileName(url, contentDisposition, mimetype);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("File Download");
		// An encoded name such as "report%20v2.pdf" is decoded to "report v2.pdf" before it is
		// shown in the dialog.
		final boolean isEncodedFileName = isUrlEncoded(filename);
		if(isEncodedFileName){
			try {
				filename = URLDecoder.decode(filename, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// The anonymous click listeners can only capture an effectively final variable, hence this
		// copy of the possibly decoded name.
		final String finalFilename = filename;

		builder.setMessage("You want download " + filename + "?");
		builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (Downloader.this.useInappDownloader) {
					DownloadFile fileDownload = new DownloadFile(mActivity);
					fileDownload.execute(url);
				}else{
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					CookieManager cookieManager = CookieManager.getInstance();
					// The WebView's cookies for the URL and its user agent are sent again, so the
					// server sees the same session that started the download.
					String cookie = cookieManager.getCookie(url);
					ResourceRequest resourceRequest = createResourceRequest(url);

					if (isEncodedFileName){
						// Only when the name was decoded does the request get its own
						// Content-Disposition, so the saved file carries the readable name rather
						// than the encoded one.
						resourceRequest.setContentDisposition("attachment;filename=\""+finalFilename+"\"");
					}

					resourceRequest.addHeader("Cookie", cookie);
					resourceRequest.addHeader("User-Agent", userAgent);
					taskEnqueue(resourceRequest);
				}
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				Toast.makeText(mActivity, "Downloading Cancelled " + finalFilename, Toast.LENGTH_SHORT).show();
			}
		});
		builder.show();
	}

}
