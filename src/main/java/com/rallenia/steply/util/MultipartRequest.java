/*
 * Collects named parts into a byte-counting multipart entity and sends it to the Steply server
 * with an authorized PUT or POST, returning the raw response. The caller adds parts and an
 * optional progress listener, then calls execute. The listener is reached during the write through
 * CustomMultipartEntity.writeTo, which wraps the connection stream in CountingOutputStream and
 * reports the running byte total.
 */
package com.rallenia.steply.util;

import android.util.Log;

import com.rallenia.steply.Steply;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class MultipartRequest {

	private static final String TAG = "MultipartRequest";
	public static final int POST = 0;
	public static final int PUT = 1;

	protected String mPath;
	protected int mType;
	protected CustomMultipartEntity mEntity;
	/**
	 * When true the path goes under /iphone, otherwise under /api/1.
	 */
	protected boolean mInternal;

	public MultipartRequest(String path, int type) {
		this(path, type, false);
	}

	public MultipartRequest(String path, int type, boolean internal) {
		mPath = path;
		mType = type;
		mInternal = internal;
		mEntity = new CustomMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	}

	public void addPart(String name, ContentBody contentBody) {
		mEntity.addPart(name, contentBody);
	}

	public void setProgressListener(CustomMultipartEntity.ProgressListener listener) {
		mEntity.setProgressListener(listener);
	}

	/**
	 * The URL is the server URL, then the prefix, the path and .json; for example, path
	 * /photos/upload with internal false ends in /api/1/photos/upload.json. Any type other than
	 * PUT is sent as POST, and every call makes a new DefaultHttpClient.
	 */
	public HttpResponse execute() throws IOException {
		String requestUrl = Steply.getInstance().getServerUrl()
				+ (mInternal ? "/iphone" : "/api/1")
				+ mPath + ".json";

		Log.d(TAG, requestUrl);
		Steply steply = Steply.getInstance();

		HttpEntityEnclosingRequestBase request;
		switch(mType) {
		case PUT:
			request = new HttpPut(requestUrl);
			break;
		default:
			request = new HttpPost(requestUrl);
		}
		request.setEntity(mEntity);

		request.addHeader("X-Steply-App-Key", Steply.getInstance().getAppKey());
		// Every request carries the app key header and Basic credentials taken from the Steply
		// instance.
		request.addHeader("Authorization", "Basic " + steply.getCredentials());

		HttpClient client = new DefaultHttpClient();
		return client.execute(request);
	}

	public CustomMultipartEntity getEntity() {
		return mEntity;
	}

	public static class CustomMultipartEntity extends MultipartEntity {

		private ProgressListener mListener;

		public CustomMultipartEntity(HttpMultipartMode mode) {
			super(mode);
		}

		@Override
		public void writeTo(OutputStream ostream) throws IOException {
			// A fresh counting stream is made on every write, so the count starts at 0 each time.
			// The listener is read at this moment, so it must be set before execute.
			super.writeTo(new CountingOutputStream(ostream, this.mListener));
		}

		public void setProgressListener(ProgressListener listener) {
			mListener = listener;
		}

		public static interface ProgressListener {
			void transferred(long num);
		}

		public static class CountingOutputStream extends FilterOutputStream {

			private final ProgressListener listener;
			private long transferred;

			public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
				super(out);
				this.listener = listener;
				this.transferred = 0;
			}

			/**
			 * Overridden so that a whole block goes to the wrapped stream in one call with one
			 * callback, instead of FilterOutputStream's default of writing byte by byte. The
			 * listener gets the cumulative total, not the block size; a null listener only skips
			 * the callbacks.
			 */
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				this.transferred += len;
				if(this.listener != null)
					this.listener.transferred(this.transferred);
			}

			public void write(int b) throws IOException {
				out.write(b);
				this.transferred++;
				if(this.listener != null)
					this.listener.transferred(this.transferred);
			}
		}
	}
}
