/*
 * A one-slot command mailbox for HTTP requests served by a background polling thread. Each static
 * command method builds a NetworkRequest and runs processCommand on the caller's thread against
 * the last constructed instance. Settings and reads take effect at once; start, stop and send only
 * store a command in the shared pendingCommand. The worker takes that command on its next 500 ms
 * poll and carries it out. The shared status follows the states of NetworkRequest.status: start is
 * accepted only when idle, and everything else only when done or in error.
 */
package com.drarolix.ctl.comms;

import com.drarolix.ctl.util.AWTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class CAWNetworkThread implements Runnable
{
	/**
	 * Set by each constructor call. The static methods need an instance to exist, or they throw
	 * NullPointerException.
	 */
	private static CAWNetworkThread instance;

	/**
	 * The worker loops only while this still refers to it. Stop sets it to null, which ends the
	 * loop, and the send methods check it between steps.
	 */
	private Thread thread;

	private String url;
	private String headers;
	private String formData;
	/**
	 * Replaced at the start of each send, so a reply holds the body of the latest request only.
	 */
	private StringBuffer replyBuffer = new StringBuffer();
	private String errorMessage;

	public CAWNetworkThread()
	{
		instance = this;
		// All fields start at 0, so the only command accepted first is start.
		pendingCommand = new NetworkRequest();
	}

	private void processCommand( NetworkRequest request )
	{
		// Starting at 3 means a rejected command reports error. For example, sending while status
		// is 2 leaves 3, and commandSendRequest returns false.
		request.status = 3;

		switch ( request.command )
		{
			case 1: // get status
				synchronized ( pendingCommand )
				{
					request.status = pendingCommand.status;
					request.offset = 0;
					pendingCommand.data = null;
				}
				break;

			case 2: // start
				synchronized ( pendingCommand )
				{
					// Status moves from 0 to 2 here and to 1 when the worker takes the command.
					// The worker thread is created only once.
					if ( pendingCommand.status == 0 )
					{
						pendingCommand.command = request.command;
						pendingCommand.status = 2;
						pendingCommand.offset = 0;
						pendingCommand.data = null;

						request.status = 2;

						if ( thread == null )
						{
							thread = new Thread( this );
							thread.start();
						}
					}
				}
				break;

			case 3: // stop
				synchronized ( pendingCommand )
				{
					// Stop is refused while a request is running (status 2). The worker sets 0
					// when it takes the command.
					if ( pendingCommand.status == 3 || pendingCommand.status == 1 )
					{
						pendingCommand.command = request.command;
						pendingCommand.status = 2;
						pendingCommand.offset = 0;
						pendingCommand.data = null;

						request.status = 2;
					}
				}
				break;

			case 4: // set URL
				synchronized ( pendingCommand )
				{
					if ( pendingCommand.status == 3 || pendingCommand.status == 1 )
					{
						// Setters store their value at once and leave status 1, so a setting also
						// clears an earlier error.
						url = request.data;
						request.offset = 0;
						pendingCommand.data = null;
						pendingCommand.status = 1;

						request.status = 1;
					}
				}
				break;

			case 5: // set headers
				synchronized ( pendingCommand )
				{
					if ( pendingCommand.status == 3 || pendingCommand.status == 1 )
					{
						headers = request.data;
						request.offset = 0;
						pendingCommand.data = null;
						pendingCommand.status = 1;

						request.status = 1;
					}
				}
				break;

			case 6: // set form data
				synchronized ( pendingCommand )
				{
					if ( pendingCommand.status == 3 || pendingCommand.status == 1 )
					{
						formData = request.data;
						request.offset = 0;
						pendingCommand.data = null;
						pendingCommand.status = 1;

						request.status = 1;
					}
				}
				break;

			case 7: // send request
				synchronized ( pendingCommand )
				{
					if ( pendingCommand.status == 3 || pendingCommand.status == 1 )
					{
						pendingCommand.command = request.command;
						pendingCommand.status = 2;
						pendingCommand.offset = 0;
						pendingCommand.data = null;

						request.status = 2;
					}
				}
				break;

			case 8: // get reply data
				synchronized ( pendingCommand )
				{
					if ( pendingCommand.status == 3 || pendingCommand.status == 1 )
					{
						// Before the first request is sent the reply is empty.
						request.data = replyBuffer.toString();
						request.status = 1;
						request.offset = 0;
						pendingCommand.status = 1;
					}
				}
				break;

			case 9: // get error data
				synchronized ( pendingCommand )
				{
					if ( pendingCommand.status == 3 || pendingCommand.status == 1 )
					{
						request.status = 1;
						request.offset = 0;
						// Null if no request has failed yet.
						request.data = errorMessage;
						pendingCommand.status = 1;
					}
				}
				break;
		}
	}

	/**
	 * Sends over port 80 with a 20 s read timeout. Every line up to the first empty one is skipped
	 * as headers. Each body line is appended with "\n", so a body "a\r\nb" is stored as "a\nb\n".
	 */
	private void sendPlainRequest( String server, String request )
	{
		Socket server_socket = null;
		try
		{
			replyBuffer = new StringBuffer();

			server_socket = new Socket(server, 80);
			server_socket.setSoTimeout( 20000 );

			// Throwing sends a detached worker to the IOException handler.
			if ( thread == null )
				throw new IOException( "Thread Terminating" );

			PrintStream	tcp_out = new PrintStream( server_socket.getOutputStream() );
			tcp_out.print( request );

			if ( thread == null )
				throw new IOException( "Thread Terminating" );

			BufferedReader tcp_in = new BufferedReader( new InputStreamReader( server_socket.getInputStream() ) );

			String		result;
			boolean		headers_done = false;
			boolean		done = false;

			while ( !done )
			{
				result = tcp_in.readLine();

				if ( null == result )
					done = true;
				else
				{
					if ( !headers_done )
					{
						if ( result.equals("") )
							headers_done = true;
					}
					else
					{
						replyBuffer.append( result + "\n" );
					}
				}

				if ( thread == null )
					throw new IOException( "Thread Terminating" );
			}

			server_socket.close();
		}
		catch ( UnknownHostException u )
		{
			// An error is recorded only if no body was read. A timeout after some lines leaves
			// status 1 with the partial body.
			if ( replyBuffer.length() == 0 )
			{
				synchronized ( pendingCommand )
				{
					pendingCommand.status = 3;
				}
				errorMessage = u.getMessage();
			}
		}
		catch ( IOException e )
		{
			if ( replyBuffer.length() == 0 )
			{
				synchronized ( pendingCommand )
				{
					pendingCommand.status = 3;
				}
				errorMessage = e.getMessage();
			}
		 }
		finally
		{
			close( server_socket );
		}

		// Any outcome other than an error ends in status 1, the state in which the reply can be
		// read.
		synchronized ( pendingCommand )
		{
			if ( pendingCommand.status != 3 )
				pendingCommand.status = 1;
		}
	}

	/**
	 * Sends over port 443 after a handshake and a hostname check with the default verifier. A
	 * mismatch throws SSLPeerUnverifiedException, which is an IOException. Unlike the plain path,
	 * any IOException here is an error even if part of the body was read.
	 */
	private void sendSecureRequest( String server, String request )
	{
		SSLSocket	server_socket = null;
		try
		{
			SSLSocketFactory sslsocketfactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
			replyBuffer = new StringBuffer();

			server_socket = (SSLSocket)sslsocketfactory.createSocket( server, 443 );
			server_socket.setSoTimeout( 20000 );

			server_socket.startHandshake();
			if ( !HttpsURLConnection.getDefaultHostnameVerifier().verify( server, server_socket.getSession() ) )
			{
				server_socket.close();
				throw new SSLPeerUnverifiedException( "Certificate does not match host " + server );
			}

			if ( thread == null )
				throw new IOException( "Thread Terminating" );

			PrintStream tcp_out = new PrintStream( server_socket.getOutputStream() );
			tcp_out.print( request );

			if ( thread == null )
				throw new IOException( "Thread Terminating" );

			BufferedReader tcp_in = new BufferedReader( new InputStreamReader( server_socket.getInputStream() ) );

			String		result;
			boolean		headers_done = false;
			boolean		done = false;

			while ( !done )
			{
				result = tcp_in.readLine();

				if ( null == result )
					done = true;
				else
				{
					if ( !headers_done )
					{
						if ( result.equals("") )
							headers_done = true;
					}
					else
					{
						replyBuffer.append( result + "\n" );
					}
				}

				if ( thread == null )
					throw new IOException( "Thread Terminating" );
			}

			server_socket.close();
		}
		catch ( IOException e )
		{
			synchronized ( pendingCommand )
			{
				pendingCommand.status = 3;
			}

			errorMessage = e.getMessage();
		}
		finally
		{
			close( server_socket );
		}

		synchronized ( pendingCommand )
		{
			if ( pendingCommand.status != 3 )
				pendingCommand.status = 1;
		}
	}

	/** Closes a request's socket on every path; closing it twice does nothing. */
	private static void close( Socket socket )
	{
		try
		{
			if ( socket != null )
				socket.close();
		}
		catch ( IOException e )
		{
		}
	}

	/**
	 * True only when the send was accepted (status 2). Completion has to be polled with getStatus.
	 */
	public static boolean commandSendRequest()
	{
		AWTools.log( 1, "CAWNetworkThread:sendRequest" );

		NetworkRequest rq = new NetworkRequest();
		rq.command = 7;

		instance.processCommand( rq );

		return ( rq.status == 2 );
	}

	/**
	 * The result is not reported, so the value is silently dropped while a request runs.
	 */
	public static void commandSetFormData( String formData )
	{
		NetworkRequest rq = new NetworkRequest();
		rq.command = 6;
		rq.data = formData;

		instance.processCommand( rq );
	}

	public static void commandSetHeaders( String header )
	{
		NetworkRequest rq = new NetworkRequest();
		rq.command = 5;
		rq.data = header;

		instance.processCommand( rq );
	}

	public static void commandSetURL( String url )
	{
		AWTools.log( 1, "CAWNetworkThread:setURL = " + url );

		NetworkRequest rq = new NetworkRequest();
		rq.command = 4;
		rq.data = url;

		instance.processCommand( rq );
	}


	public static void commandStart()
	{
		NetworkRequest rq = new NetworkRequest();
		rq.command = 2;

		instance.processCommand( rq );
	}

	public static void commandStop()
	{
		NetworkRequest rq = new NetworkRequest();
		rq.command = 3;

		instance.processCommand( rq );
	}


	/**
	 * Returns null when refused, because the request's data is never set.
	 */
	public static String getError()
	{
		NetworkRequest rq = new NetworkRequest();
		rq.command = 9;

		instance.processCommand( rq );

		return rq.data;
	}


	public static String getReplyData()
	{
		AWTools.log( 1, "CAWNetworkThread:getReplyData" );

		NetworkRequest rq = new NetworkRequest();
		rq.command = 8;

		instance.processCommand( rq );

		return rq.data;
	}


	public static int getStatus()
	{
		NetworkRequest rq = new NetworkRequest();
		rq.command = 1;

		instance.processCommand( rq );

		return rq.status;
	}


	@Override
	public void run()
	{
		Thread current = Thread.currentThread();

		while ( current == thread )
		{
			int command;

			synchronized ( pendingCommand )
			{
				// The command is cleared when taken, so each posted command runs once.
				command = pendingCommand.command;
				pendingCommand.command = 0;
			}

			switch ( command )
			{
				case 2: // start
					synchronized ( pendingCommand )
					{
						pendingCommand.status = 1;
					}
					break;

				case 3: // stop
					synchronized ( pendingCommand )
					{
						// Both values change under the lock. After the sleep the loop ends, and a
						// later start creates a new thread.
						thread = null;
						pendingCommand.status = 0;
					}
					break;

				case 7: // send request
					AWTools.log( 1, "sendRequest url=" + url );

					try
					{
						StringTokenizer token = new StringTokenizer( url, "/" );
						boolean	use_SSL = token.nextToken().contains( "https" );
						String	server = null;

						while ( server == null || server.length() == 0 )
							server = token.nextToken( "/" );

						String	destination = url.substring( url.indexOf( server ) + server.length() );

						// formData persists across requests, so every send is a POST until the
						// form data is set to null.
						String method = ( formData != null ) ? "POST" : "GET";

						StringBuffer request = new StringBuffer( method );
						request.append( " " + destination + " HTTP/1.0\n" );

						// Header text is appended as given, so each header must end with "\n".
						// Lines end with "\n" rather than "\r\n".
						request.append( "Host: " + server + "\n" );

						if ( headers != null )
							request.append( headers );

						request.append( "\n" );

						if ( formData != null )
							request.append( formData );

						request.append( "\n" );

						if ( thread != null ) 
						{
							if ( use_SSL )
								sendSecureRequest( server, request.toString() );
							else
								sendPlainRequest( server, request.toString() );
						}
					}
					catch ( java.lang.Exception e )
					{
						// A URL that cannot be parsed fails the request like a failed connection.
						e.printStackTrace();
						synchronized ( pendingCommand )
						{
							pendingCommand.status = 3;
						}
						errorMessage = e.toString();
					}

					break;
			}

			try
			{
				// Polling every 500 ms means a posted command waits up to about half a second. An
				// interrupt only ends the sleep early.
				Thread.sleep( 500 );
			}
			catch ( InterruptedException e )
			{

			}
		}
	}

	/**
	 * Both the lock for every shared update and the one-slot mailbox the worker reads.
	 */
	private NetworkRequest pendingCommand;
}
