/*
 * Static helpers that bring up a data connection and make HTTP requests with retries. connect
 * stores the Context and SysParam that every other method reads, so it must run before any request
 * or download. If a test request fails, connect tries access points 0 and 1 and records their
 * proxy, which requestBytes then uses. Downloaded byte counts are added to the paper download
 * totals. downloadPic fetches a picture once, preferring a variant sized to the screen width, and
 * caches it as a private file.
 */
package com.tortador;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import oms.dataconnection.helper.v10.ConnectByAp;
import oms.dataconnection.helper.v10.QueryApList;

public class NetworkUtils {
	/**
	 * Counts connect calls minus disconnect calls; the shown code reads it nowhere else.
	 */
	private static int useCount = 0;
	private static QueryApList queryApListV10;
	private static ConnectByAp connectHelperV10;
	private static oms.dataconnection.helper.v15.QueryApList queryApListV15;
	private static oms.dataconnection.helper.v15.ConnectByAp connectHelperV15;
	private static Context context;
	private static SysParam sysParam;
	/**
	 * Cached result of fixScreenWidth; -1 means not yet computed.
	 */
	private static int fixedScreenWidth = -1;
	/**
	 * Set from the chosen access point; null or empty means requests go direct.
	 */
	private static String proxyHost = null;
	private static int proxyPort = 0;
	
	/**
	 * Success is judged only by whether the test request answers. The result of connect(int) is
	 * ignored and the request after it decides. The test uses retry false, so each try makes one
	 * attempt.
	 */
	public static boolean connect( Context ctx ) {
		context = ctx;
		sysParam = new SysParam(context);
		++useCount;
		String url = "http://" + sysParam.getRemLBS() + "/iplist/iplist.php"; 
		int ap_no = 0;
		try {
			NetworkUtils.requestBytes(url,"GET", null, false);
			return true;
		} catch(Exception e ) {
			while( ap_no < 2 ) {
				try {
					NetworkUtils.connect( ap_no );
					NetworkUtils.requestBytes(url,"GET", null, false);
					return true;
				} catch(Exception e2 ) {
					++ap_no;
				}
			}
			return false;
		}
	}
	/**
	 * Tries the v10 helper classes first. Any Throwable, including an error loading those classes,
	 * falls through to the v15 helpers. A v10 helper that loads but fails to connect returns false
	 * without trying v15.
	 */
	private static boolean connect( int apno ) {
		try {
			queryApListV10 = new QueryApList(context);
			connectHelperV10 = new ConnectByAp(context);
			if( connectHelperV10.connect( queryApListV10.getApId(apno), sysParam.getNetworkTimeout() ) ) {
				proxyHost = queryApListV10.getApProxy(apno);
				proxyPort = queryApListV10.getApProxyPort(apno);
				return true;
			} else {
				return false;
			}
		} catch( Throwable ex ) {}
		
		try {
			queryApListV15 = new oms.dataconnection.helper.v15.QueryApList(context);
			connectHelperV15 = new oms.dataconnection.helper.v15.ConnectByAp(context);
			if( connectHelperV15.connect( queryApListV15.getApId(apno), sysParam.getNetworkTimeout() ) ) {
				proxyHost = queryApListV15.getApProxy(apno);
				proxyPort = queryApListV15.getApProxyPort(apno);
				return true;
			} else {
				return false;
			}
		} catch( Throwable ex ) {}
		
		return false;
	}
	
	public static void disconnect() {
		--useCount;
	}
	
	public static byte[] requestBytes( String url, String method, byte[] fileData, boolean retry ) throws Exception {
		Log.d(null, url);

		Exception lastException = null;
		// With retry false, the first failure is rethrown. With retry true, failures repeat up to
		// getNetworkRetry attempts and the last one is rethrown. If that count is zero or less,
		// the loop is skipped and the generic exception below is thrown.
		for( int attempt = 0; attempt < sysParam.getNetworkRetry(); ++attempt ) {
			try {
				URL requestUrl = new URL(url);
				HttpURLConnection connection;
				if( proxyHost != null && proxyHost.length() > 0 ) {
					// A non-positive port is replaced by 80 and kept in the static field for later
					// requests.
					if( proxyPort <= 0 ) proxyPort = 80;
					Proxy proxy = new Proxy( Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort) );
					connection = (HttpURLConnection)requestUrl.openConnection( proxy );
				} else {
					connection = (HttpURLConnection)requestUrl.openConnection();
				}
				connection.setConnectTimeout( sysParam.getNetworkTimeout() );
				// The read timeout is three times the connect timeout, e.g. 10000 ms connect gives
				// 30000 ms read.
				connection.setReadTimeout( sysParam.getNetworkTimeout()*3 );
				connection.setRequestMethod(method);
				// Only a request with a body writes one; with output on, a GET would be sent as a POST.
				connection.setDoOutput(fileData != null);
				connection.setDoInput(true);
				if( fileData != null ) {
					OutputStream os = connection.getOutputStream();
					os.write(fileData);
					os.flush();
					os.close();
				}
				connection.connect();
				final int responseCode = connection.getResponseCode();
				// Any response other than 200 becomes FileNotFoundException, which downloadPic
				// relies on to try the next URL. That exception is still retried here when retry
				// is true.
				if (responseCode <= 0) {
					throw new IOException();
				} else if (responseCode == 200) {
					final int contentLength = connection.getContentLength();
					InputStream is;
					if( contentLength > 0 ) {
						is = new BufferedInputStream(connection.getInputStream(), contentLength);
					} else {
						is = new BufferedInputStream(connection.getInputStream());
					}
					
					byte[] readBytes = null;
					if( contentLength > 0 ) {
						byte[] tmpBytes = new byte[contentLength];
						// Reads until the declared length is filled. If the stream ends early, the
						// bytes received so far are returned in a shorter array.
						for( int lenReadTotal = 0; lenReadTotal < contentLength; ) {
							int lenRead = is.read( tmpBytes, lenReadTotal, contentLength-lenReadTotal );
							if( lenRead < 0 ) {
								readBytes = new byte[lenReadTotal];
								System.arraycopy(tmpBytes, 0, readBytes, 0, lenReadTotal);
								break;
							}
							lenReadTotal += lenRead;
						}
						if( readBytes == null ) readBytes = tmpBytes;
					} else {
						// With no usable length, the body is read in 2048-byte chunks until end of
						// stream.
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						byte[] tmp = new byte[2048];
						for( int lenRead = is.read( tmp ); lenRead >= 0; lenRead = is.read( tmp ) ) {
							if( lenRead > 0 ) os.write(tmp, 0, lenRead);
						}
						readBytes = os.toByteArray();
						if( os != null ) os.close();
					}
					
					if( is != null ) is.close();
					
					PaperParam paperParam = sysParam.getPaperParam();
					// Counts the bytes actually returned, in both the current and total download
					// counters.
					paperParam.setCurrentDown( paperParam.getCurrentDown() + readBytes.length );
					paperParam.setTotalDown( paperParam.getTotalDown() + readBytes.length );
					
					return readBytes;
				} else {
					throw new FileNotFoundException();
				}
			} catch (Exception ex) {
				lastException = ex;
				if( !retry || attempt == sysParam.getNetworkRetry()-1 ) {
					throw lastException;
				}
			}
		}
		throw new Exception( "NetworkUtils.requestBytes error" );
	}
	public static byte[] requestBytes( String url ) throws Exception {
		return requestBytes( url, "GET", null, true );
	}
	public static String requestString( String url ) throws Exception {
		return new String( requestBytes( url, "GET", null, true ), "utf-8" );
	}
	public static String postString( String url, String content ) throws Exception {
		return new String( requestBytes(url, "POST", content.getBytes("utf-8"), true), "utf-8" );
	}
	/**
	 * Does nothing if the local file already opens. Otherwise it requests the sized URL, falls
	 * back to the plain URL when the sized one is not found, and skips writing if both are not
	 * found. Other failures propagate.
	 */
	public static void downloadPic( String localFileName, String url, int screenWidth ) throws Exception {
        try {
        	context.openFileInput( localFileName ).close();
        } catch (FileNotFoundException e) {
			int fixedScreenWidth = fixScreenWidth( screenWidth );
			
		    int dot = url.lastIndexOf(".");
		    // Inserts the width before the last dot, e.g. "pic.jpg" with width 480 gives
		    // "pic_480.jpg". A URL without a dot throws here.
		    String sizedUrl = url.substring(0, dot) + "_" + fixedScreenWidth + url.substring(dot);
		    byte[] fileData = null;
	        try {
	        	fileData = NetworkUtils.requestBytes(sizedUrl);
	        } catch (FileNotFoundException e2) {
	        	try {
	        		fileData = NetworkUtils.requestBytes(url);
	        	} catch (FileNotFoundException e3) {
	        		fileData = null;
				}
	        }
	        
	        if( fileData != null ) {
				FileOutputStream fos = context.openFileOutput( localFileName, Context.MODE_PRIVATE );
				try {
					fos.write( fileData );
					fos.close();
				} catch (IOException e4) {
					// A partial file would be taken for the picture and never downloaded again.
					fos.close();
					context.deleteFile( localFileName );
					throw e4;
				}
	        }
        }
	}
	/**
	 * Parses the comma-separated downJPG resource and, scanning from the end, picks the first
	 * value not above the screen width. With values 320,480,640 and width 540 the result is 480.
	 * If the width is below all of them, the first value is used. The result is cached, so later
	 * calls ignore their argument.
	 */
	private static int fixScreenWidth( int screenWidth ) {
		if( fixedScreenWidth == -1 ) {
			String[] values = context.getString(R.string.downJPG).split(",");
			int[] widthArray = new int[values.length];
			for( int i = 0; i < values.length; ++i ) {
				widthArray[i] = Integer.parseInt(values[i]);
			}
			for( int i = widthArray.length - 1; i >= 0; --i ) {
				if( screenWidth >= widthArray[i] ) {
					fixedScreenWidth = widthArray[i];
					return fixedScreenWidth;
				}
			}
			fixedScreenWidth = widthArray[0];
		}
		return fixedScreenWidth;
	}
}
