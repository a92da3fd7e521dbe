/*
 * Downloads one HTTP resource, either into a ByteBuffer in memory or into a file, with optional
 * resume of a partial file. open() must run first: it builds the connection and picks GET, POST or
 * HEAD. setHeader, setTimeout, setUseCaches and writeBody then act on that connection, while
 * setFilePath, setMaxSize, setBufferSize and setFallbackLength only store values that download()
 * reads. download() sends the request, checks the response, reads the body and records the results
 * that the getters return. cancel() sets a volatile flag that the read loop checks, so another
 * thread can stop a running download.
 */
package com.telvaza.app.Network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class HttpDownloader {
	/**
	 * Sends a separate HEAD request on its own connection to learn the remote size. Returns -1 for
	 * a malformed URL, an I/O failure, a non-200 reply or a reply with no length. The timeout is
	 * given in seconds, so 2.5 becomes 2500 ms.
	 */
	private int fetchContentLength(
		String path,
		float timeout )
	{
		URL url;
		try {
			url = new URL( path );
		}
		catch(MalformedURLException e) {
			e.printStackTrace();
			return( -1 );
		}

		try {
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			if( connection != null ) {
				connection.setRequestMethod( "HEAD" );
				int timeoutInMilliseconds = (int)(timeout * 1000);
				connection.setConnectTimeout( timeoutInMilliseconds );
				connection.setReadTimeout( timeoutInMilliseconds );
				connection.connect();
			}

			int responseCode = connection.getResponseCode();
			return (responseCode == HttpURLConnection.HTTP_OK) ? connection.getContentLength() : -1;
		}
		catch(IOException e) {
			e.printStackTrace();
		}

		return( -1 );
	}

	/**
	 * Works only between open() and download(). Once the connection is connected,
	 * setRequestProperty throws IllegalStateException, and this method then returns false.
	 */
	public boolean setHeader(
		String headerName,
		String headerValue )
	{
		if( this.connection == null )
			return( false );

		try {
			this.connection.setRequestProperty( headerName, headerValue );
			return( true );
		}
		catch(IllegalStateException e) {
			e.printStackTrace();
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}
		return( false );
	}

	/**
	 * Bytes already stored stay in the file or buffer, and download() returns the count read so
	 * far.
	 */
	public void cancel()
	{
		this.cancelled = true;
	}

	//
	// This method does the actual work of downloading the
	// content from the server.
	//
	public int download( boolean allowRedirect )
	{
		// running is cleared again on each normal return path below.
		this.running = true;
		if( this.connection == null ) {
			this.running = false;
			return( -1 );
		}

		this.connection.setInstanceFollowRedirects( allowRedirect );

		FileOutputStream fileStream = null;
		InputStream inputStream = null;
		int bytesRead = 0;
		// Stays -1 if anything fails before the response headers are accepted, so a return of -1
		// means nothing was read.
		int totalBytesRead = -1;
		boolean contentLengthEstablished = false;

		try {
			//
			// If we have a file path, do some fancy stuff with resume and partial
			// downloads.
			//
			int contentLength = 0;
			// This local contentLength shadows the field and holds the size of the file already on
			// disk.
			if( this.filePath != null ) {
				File file = new File( this.filePath );
				if( file.exists() == true ) {
					contentLength = (int)file.length();
				}
				else
					file.createNewFile();

				//
				// We have stuff?  Continue the download, unless the file we have
				// appears to be the correct length.
				//
				if( (contentLength != 0) && this.resumable ) {
					// A failed size lookup aborts through the generic catch below, leaving the
					// return value at -1.
					int remoteContentLength = fetchContentLength( this.url, this.timeout );

					if( remoteContentLength < 0 )
						throw new Exception("Error");

					//
					// Bomb out immediately if the content lengths match
					//
					if( contentLength == remoteContentLength ) {
						// A local file as long as the remote one counts as finished, so no request
						// is sent at all.
						this.responseCode = HttpURLConnection.HTTP_OK;
						this.complete = true;
						this.running = false;
						return( contentLength );
					}
					else {
						//
						// Otherwise, continue downloading the partial file
						//
						this.connection.setRequestProperty(
							"Range",
							String.format( "bytes=%d-%d", contentLength, remoteContentLength ) );

						// Example: with 4000 bytes on disk and a remote size of 10000, the header
						// is "bytes=4000-10000", the file opens in append mode and bytesDownloaded
						// starts at 4000.
						fileStream = new FileOutputStream( file, true );
						this.bytesDownloaded = contentLength;
					}
				}
				else {
					//
					// Start over with an empty file
					//
					fileStream = new FileOutputStream( file );
				}
			}

			//
			// Open the connection
			//
			try {
				// All request headers, including Range, must be set before this point.
				this.connection.connect();
			}
			catch(IOException e) {
				e.printStackTrace();
				throw new Exception("Error");
			}

			//
			// Get the response code
			//
			try {
				this.responseCode = this.connection.getResponseCode();
			}
			catch(IOException e) {
				e.printStackTrace();
				throw new Exception("Error");
			}

			// When redirects are followed, HttpURLConnection normally handles 301 and 302 itself,
			// so this branch mostly matters with allowRedirect false. redirected is set only if a
			// Location header exists.
			if( (this.responseCode == HttpURLConnection.HTTP_MOVED_PERM) ||
			    (this.responseCode == HttpURLConnection.HTTP_MOVED_TEMP) ) {
				this.redirectUrl = this.connection.getHeaderField( "Location" );
				if( this.redirectUrl != null ) {
					this.redirected = true;
				}
			}
			else if( (this.responseCode != HttpURLConnection.HTTP_OK) &&
				((this.resumable == false) || (this.responseCode != HttpURLConnection.HTTP_PARTIAL)) ) {
				// 200 is always accepted and 206 only for resumable downloads. Any other code
				// aborts here.
				throw new Exception( "Error" );
			}

			// A server that ignores the Range sends the whole body with a 200: start the file over.
			if( (contentLength != 0) && this.resumable && (this.responseCode == HttpURLConnection.HTTP_OK) ) {
				// fileStream is not null here, because a non-zero contentLength needs filePath.
				// Reopening without append truncates the file.
				fileStream.close();
				fileStream = new FileOutputStream( this.filePath );
				this.bytesDownloaded = 0;
			}

			// For a 206 reply this is the length of the requested part only, not of the whole
			// resource.
			this.contentLength = this.connection.getContentLength();
			// No length from the server: size to the fallback for now, then replace it with the
			// real total after reading. With a fallback of 0 only a download to a file reads the
			// body.
			if( this.contentLength < 0 ) {
				this.contentLength = this.fallbackLength;
				contentLengthEstablished = true;
			}
			else if( this.contentLength > this.maxSize ) {
				// With the default maxSize of 0, any positive reported length is rejected until
				// setMaxSize is called. The fallback path skips this check.
				throw new Exception("Error");
			}

			this.contentType = this.connection.getContentType();
			// A missing Content-Type aborts the download before any body is read.
			if( this.contentType == null )
				throw new Exception( "Error" );

			this.contentEncoding = this.connection.getContentEncoding();

			// From here on, the return value is at least 0.
			totalBytesRead = 0;

			//
			// The body is only read for GET and POST requests with a positive length, or into a file
			//
			if( this.usesBody && ((this.contentLength > 0) || (this.filePath != null)) ) {
				try {
					//
					// Create the buffer for the data
					//
					if( this.filePath == null ) {
						// The buffer is sized exactly to contentLength. A longer body raises
						// BufferOverflowException, which is caught below and ends the read with
						// the data stored so far.
						this.buffer = ByteBuffer.allocate( this.contentLength );
						this.buffer.clear();
					}

					inputStream = this.connection.getInputStream();
					byte[] bytes = new byte[ this.bufferSize ];

					// The loop ends at end of stream, on a zero-length read, or on cancel. Cancel
					// is checked after each read, and the chunk from that read is not stored.
					while( ((bytesRead = inputStream.read( bytes, 0, bytes.length )) > 0) && !this.cancelled ) {
						if( this.filePath != null )
							fileStream.write( bytes, 0, bytesRead );
						else
							buffer.put( bytes, 0, bytesRead );

						this.bytesDownloaded += bytesRead;
						totalBytesRead += bytesRead;
						try {
							Thread.sleep( 0 );
						}
						catch(InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Replaces the fallback size with the real count, so the completeness check at
					// the end succeeds.
					if( contentLengthEstablished )
						this.contentLength = totalBytesRead;
				}
				catch(IllegalArgumentException e) {
					// Read errors end the transfer but keep the counts reached so far. The method
					// still returns normally.
					e.printStackTrace();
				}
				catch(BufferOverflowException e) {
					e.printStackTrace();
				}
				catch(ReadOnlyBufferException e) {
					e.printStackTrace();
				}
				catch(UnknownServiceException e) {
					e.printStackTrace();
				}
				catch(NullPointerException e) {
					e.printStackTrace();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
				finally {
					// Closing fileStream here and again in the outer finally does no harm, because
					// FileOutputStream.close may be called repeatedly.
					if( fileStream != null )
						fileStream.close();
					if( inputStream != null )
						inputStream.close();
				}
			}
			else if( this.usesBody == false )
				totalBytesRead = this.contentLength;
		}
		catch(ProtocolException e) {
			e.printStackTrace();
		}
		catch(SocketTimeoutException e) {
			e.printStackTrace();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(Exception e) {
			// Every explicit "Error" thrown above ends up here.
			e.printStackTrace();
		}
		finally {
			// Runs on every exit after the initial null check, including the early return for a
			// matching local file.
			this.connection.disconnect();
			try {
				if( fileStream != null )
					fileStream.close();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}

		// Both values count only this request's part, so a resumed download is complete when the
		// 206 body is fully read. bytesDownloaded also includes the bytes already on disk.
		if( this.contentLength >= 0 )
			this.complete = (totalBytesRead == this.contentLength);
		this.running = false;
		return( totalBytesRead );
	}

	public String getContentEncoding()
	{
		return( this.contentEncoding );
	}

	public int getContentLength()
	{
		return( this.contentLength );
	}

	public String getContentType()
	{
		return( this.contentType );
	}

	public int getBytesDownloaded()
	{
		return( this.bytesDownloaded );
	}

	public String getRedirectUrl()
	{
		return( this.redirectUrl );
	}

	public byte[] getData()
	{
		// Returns the whole backing array, which is sized to contentLength. A buffer left by an
		// earlier memory download remains until clearBuffer runs.
		if( (this.buffer == null) || this.buffer.hasArray() == false )
			return( null );
		return( this.buffer.array() );
	}

	public int getResponseCode()
	{
		return( this.responseCode );
	}

	public boolean isRunning()
	{
		return( this.running );
	}

	public boolean isRedirected()
	{
		return( this.redirected );
	}

	public boolean isComplete()
	{
		return( this.complete );
	}

	/**
	 * type 1 is GET, 2 is POST and 3 is HEAD. Any other value leaves connection null and returns
	 * false. Only the per-request flags are reset here; complete, redirected, responseCode,
	 * contentLength and bytesDownloaded keep their old values.
	 */
	public boolean open(
		String url,
		float timeoutInSeconds,
		int type )
	{
		this.url = url;
		this.timeout = timeoutInSeconds;
		this.cancelled = false;
		this.connection = null;
		this.posting = false;
		this.usesBody = false;

		URL urlObject;
		try {
			urlObject = new URL( url );
		}
		catch(MalformedURLException e) {
			e.printStackTrace();
			return( false );
		}

		try {
			this.connection = (HttpURLConnection)urlObject.openConnection();
			if( this.connection != null ) {
				switch( type ) {
				case 2:
					this.connection.setRequestMethod("POST");
					this.posting = true;
					this.usesBody = true;
				    break;
				case 1:
					this.connection.setRequestMethod("GET");
					this.usesBody = true;
				    break;
				case 3:
					this.connection.setRequestMethod("HEAD");
				    break;
			    default:
					throw new IOException("Error");
			    }

				int timeoutInMilliseconds = (int)(timeoutInSeconds * 1000);
				this.connection.setConnectTimeout( timeoutInMilliseconds );
				this.connection.setReadTimeout( timeoutInMilliseconds );
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			this.connection = null;
		}

		return( this.connection != null );
	}

	public void clearBuffer()
	{
		if( this.buffer != null ) {
			this.buffer.clear();
			this.buffer = null;
		}
	}

	/**
	 * A null path makes download() read into memory instead of a file.
	 */
	public void setFilePath(
		String path,
		boolean resumable )
	{
		this.filePath = path;
		this.resumable = resumable;
	}

	/**
	 * Used only when the server sends no Content-Length; see download().
	 */
	public void setFallbackLength(
		int fallbackLength )
	{
		this.fallbackLength = fallbackLength;
	}

	/**
	 * Must follow open() with type 2 and come before download(). Getting the output stream
	 * connects the connection, and fixed-length mode sends exactly body.length bytes.
	 */
	public boolean writeBody(
		byte[] body )
	{
		//
		// This connection must be posting, and it must have a valid connection
		//
		if( !this.posting || (this.connection == null) )
			return( false );

		try {
			this.connection.setDoOutput( true );
			this.connection.setFixedLengthStreamingMode( body.length );
		}
		catch(IllegalStateException e) {
			e.printStackTrace();
			return( false );
		}

		boolean written = false;
        OutputStream out = null;
        try {
        	out = this.connection.getOutputStream();
            out.write( body );
            out.flush();
            written = true;
        }
        catch(UnknownServiceException e) {
			e.printStackTrace();
			this.connection.disconnect();
        }
        catch(IOException e) {
        	e.printStackTrace();
			this.connection.disconnect();
        }
        finally {
            if( out != null ) {
            	try {
	                out.close();
            	}
            	catch(IOException e) {
            		e.printStackTrace();
					this.connection.disconnect();
					// Data that is not fully flushed on close is treated as not written.
					written = false;
            	}
            }
        }

		return( written );
	}

	/**
	 * Checked only against the length the server reports, not against the bytes actually read.
	 */
	public void setMaxSize(
		int maxRecordSizeInBytes )
	{
		this.maxSize = maxRecordSizeInBytes;
	}

	public void setBufferSize(
		int bufferSizeInBytes )
	{
		this.bufferSize = bufferSizeInBytes;
	}

	/**
	 * Changes only the current connection. The timeout field used by the HEAD size lookup keeps
	 * the value given to open().
	 */
	public void setTimeout(
		float timeoutInSeconds )
	{
		if( this.connection != null ) {
			int timeoutInMilliseconds = (int)(timeoutInSeconds * 1000);
			this.connection.setConnectTimeout( timeoutInMilliseconds );
			this.connection.setReadTimeout( timeoutInMilliseconds );
		}
	}

	public void setUseCaches(
		boolean useCaches )
	{
		if( this.connection != null ) {
			this.connection.setUseCaches( useCaches );
		}
	}

	public HttpDownloader()
	{
		this.maxSize = 0;
		// 100 KiB read chunks, which is 102400 bytes.
		this.bufferSize = 1024  * 100;
		this.fallbackLength = 0;
		this.posting = false;
		this.usesBody = false;
		this.running = false;
		this.complete = false;
		this.redirected = false;
		this.cancelled = false;
		this.resumable = false;
		this.connection = null;
		this.responseCode = -1;
		this.contentLength = -1;
		this.timeout = 60.0f;
		this.url = null;
		this.redirectUrl = null;
		this.contentType = null;
		this.contentEncoding = null;
		this.filePath = null;
		this.bytesDownloaded = 0;
		this.buffer = null;
	}

	int maxSize;
	int bufferSize;
	int fallbackLength;
	boolean posting;
	boolean usesBody;
	boolean running;
	boolean complete;
	boolean redirected;
	/**
	 * Volatile so that a cancel() from another thread is seen by the read loop.
	 */
	volatile boolean cancelled;
	boolean resumable;
	HttpURLConnection connection;
	int responseCode;
	int contentLength;
	float timeout;
	String url;
	String redirectUrl;
	String contentType;
	String contentEncoding;
	String filePath;
	/**
	 * Bytes received for this resource, counting bytes already on disk when a download resumes.
	 */
	int bytesDownloaded;
	ByteBuffer buffer;
}
