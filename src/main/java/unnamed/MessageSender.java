package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import ixmerix.comms.GenericMessage;
import ixmerix.comms.Message;
import ixmerix.comms.MessageListener;
import ixmerix.comms.MessageManager;
import ixmerix.comms.Segment;
import ixmerix.rms.Utility;

 /**********************************************************************
  * Instance of this class takes request objects from an instance of the
  * generic message manager and performs each HTTP transaction in turn,
  * delivering the replies to the listener of the request.
  **********************************************************************/
public final class MessageSender extends Thread
{
	// Source of requests to be delivered to HTTP server.
	private MessageManager manager;
	// User agent sent with each request.
	private String userAgent;
	// MSISDN sent with each request.
	private String msisdn;
	// Caption of the request in progress.
	public String currentCaption;
	// Connection of the request in progress.
	private HttpConnection activeConnection;
	// Set once the sender has been cancelled.
	private boolean cancelled;
	// Current state of the HTTP transcation
	public int state;

	// ---------------------------------------------------------------------
	// Constructor with references to the manager, user agent and MSISDN
	// that came from the application.
	// ---------------------------------------------------------------------
	public MessageSender(MessageManager manager, String userAgent, String msisdn)
	{
		this.manager = manager;
		this.state = 0;
		this.userAgent = userAgent;
		this.msisdn = msisdn;
		this.activeConnection = null;
		this.currentCaption = null;
		this.cancelled = false;
	}

	// ---------------------------------------------------------------------
	// Sets the cancelled flag to true, so that requests taken from now on
	// are no longer sent.
	// ---------------------------------------------------------------------
	public synchronized void cancel() { this.cancelled = true; }

	// ---------------------------------------------------------------------
	// Extract requests and perform them one at a time until the manager
	// returns null.
	// ---------------------------------------------------------------------
	public void run()
	{
		ServerRequest request;
		// The thread ends when the manager returns null.
		while (null != (request = manager.takeRequest()))
		{
			// Mark the transaction as initiated.
			synchronized (this)
			{
				// Reset for every request, so the check after the transaction sees only this
				// request's deliveries.
				this.state = 1;
			}
			try
			{
				HttpConnection connection = openConnection(request);
				try
				{
					// Publish the connection and caption, and read the cancelled flag.
					boolean bail;
					// The connection is published under the same lock that guards the cancelled
					// flag. A request taken after cancel() still opens a connection, but nothing
					// is written or read.
					synchronized (this)
					{
						this.activeConnection = connection;
						this.currentCaption = request.caption;
						bail = this.cancelled;
					}
					if (!bail)
					{
						if (null != request.body)
							writeRequestBody(this.activeConnection, request);
						// A status other than 200 throws. The inner catch leaves state at 1, so
						// the listener later gets null.
						if ((this.activeConnection.getResponseCode() != HttpConnection.HTTP_OK))
							throw (new IOException());
						synchronized (this)
						{
							// Response received; each delivery bumps the state further.
							this.state = 2;
						}
						if (null != request.listener)
						{
							if (!request.segmented)
								readSingleBody(request.listener, this.activeConnection);
							else
								readSegments(request.listener, this.activeConnection);
						}
					}
				}
				catch (Exception e) { }
				// Runs after the inner catch, so the connection is closed whether the transaction
				// succeeded or failed.
				connection.close();
			}
			catch (Exception e) { }
			// The null delivery runs while this monitor is held, so cancel() from another thread
			// waits for the listener to return.
			synchronized (this)
			{
				// Clear current caption.
				this.currentCaption = null;
				this.activeConnection = null;
				try
				{
					// Failure, cancellation and an empty body all leave state at 2 or less. The
					// listener then hears exactly one null reply, and none if anything was
					// delivered.
					if (null != request.listener && 2 >= this.state)
					{
						// Nothing was delivered, the request failed or was
						// cancelled: notify the listener with a null message.
						deliver(request.listener, null);
					}
				}
				catch (Exception e) { }
			}
		}
	}

	// ---------------------------------------------------------------------
	// Open a connection for the request. If body is null, request method
	// is GET, otherwise POST.
	// ---------------------------------------------------------------------
	private HttpConnection openConnection(ServerRequest request) throws IOException
	{
		// The final true asks Connector to throw on timeouts.
		HttpConnection connection = (HttpConnection)Connector.open(
			request.url, Connector.READ_WRITE, true);
		try
		{
			connection.setRequestMethod(null == request.body ? HttpConnection.GET : HttpConnection.POST);

			if (null != this.userAgent)
				connection.setRequestProperty("mxData-User-Agent", this.userAgent);
			if (null != this.msisdn)
				connection.setRequestProperty("mxData-Msisdn", this.msisdn);
			// Asks for one request per connection; each request opens its own connection.
			connection.setRequestProperty("connection", "close");
			return(connection);
		}
		catch (IOException ioe)
		{
			// The connection is closed before rethrowing, so a failed setup leaves nothing open.
			connection.close();
			throw (ioe);
		}
	}

	// ---------------------------------------------------------------------
	// Writes the request body into the output stream of the connection.
	// ---------------------------------------------------------------------
	private static void writeRequestBody(HttpConnection connection, ServerRequest request) throws IOException
	{
		byte[] data = request.body;
		// The headers are set before the output stream is opened.
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty("Content-Length", String.valueOf(data.length));
		DataOutputStream output = connection.openDataOutputStream();
		try
		{
			// Just write the bytes without worrying about framing.
			output.write(data);
		}
		catch (IOException e)
		{
			// Close the stream on failure.
			output.close();
			throw (e);
		}
	}

	// ---------------------------------------------------------------------
	// Reads a value corresponding to count, and then populates a buffer
	// of the appropriate size. Does not recycle any data buffer.
	// ---------------------------------------------------------------------
	private void readSingleBody(MessageListener listener, HttpConnection connection) throws IOException
	{
		DataInputStream input = connection.openDataInputStream();
		byte[] bytes;
		try
		{
			// Read count...
			int count = input.readInt();
			// The content length includes the 4 count bytes already read. For example, a length of
			// 104 caps the body at 100 bytes. An unknown length (-1) leaves only the
			// Integer.MAX_VALUE cap.
			long length = connection.getLength();
			// Fill the bytes as they arrive. Let it throw exception
			// when error arises.
			bytes = readBytes(input, count, length >= 0 ? length - 4 : Integer.MAX_VALUE);
			// Call close as soon as it completes...
			input.close();
			input = null;
			// Deliver from here....
			try
			{
				synchronized (this)
				{
					// We finished the transaction, bump the state
					// and clear the caption we were working on...
					this.state++;
					this.currentCaption = null;
				}
				deliver(listener, new GenericMessage(bytes));
			}
			catch (Exception e) { }
		}
		catch (IOException ioe)
		{
			if (null != input)
				input.close();
			throw (ioe);
		}
	}

	// ---------------------------------------------------------------------
	// Reads the total length of the bundled segments, and then for each
	// item the segment identifier, length and content are read from the
	// stream and decoded into an instance of a segment. All segments are
	// delivered as they are read.
	// ---------------------------------------------------------------------
	private void readSegments(MessageListener listener, HttpConnection connection) throws IOException
	{
		DataInputStream input = connection.openDataInputStream();
		try
		{
			// Read the total byte length of the bundled segments. Each of the
			// segments will supply its segment identifier and length.
			int remaining = input.readInt();

			// Failsafe, ensure that there is always at least one message sent.
			if (0 == remaining)
			{
				try
				{
					synchronized (this)
					{
						// We finished the transaction, bump the state
						// and clear the caption we were working on...
						this.state++;
						this.currentCaption = null;
					}
					deliver(listener, new GenericMessage(new byte[0]));
				}
				catch (Exception e) {}
			}

			// Read segments until the byte length is used up...
			while (remaining > 0)
			{
				int segmentId = input.readInt();
				int count = input.readInt();
				// The payload must fit in what remains after its own 8-byte header. This keeps
				// remaining from going negative at the subtraction below.
				byte[] bytes = readBytes(input, count, remaining - 8);
				// Attempt delivery of the segment that just came down...
				try
				{
					synchronized (this)
					{
						// We finished the transaction, bump the state
						// and clear the caption we were working on...
						this.state++;
						this.currentCaption = null;
					}
					deliver(listener, new SegmentMessage(segmentId, bytes));
				}
				catch (Exception e) { }
				// For example, a total of 20 with one 12-byte segment drops to 0 and ends the
				// loop.
				remaining -= (8 + count);
			}
			input.close();
		}
		catch (IOException ioe)
		{
			input.close();
			throw (ioe);
		}
	}

	// ---------------------------------------------------------------------
	// Reads count bytes from the stream, growing the buffer as data arrives.
	// The count must not be negative nor exceed the given limit.
	// ---------------------------------------------------------------------
	private static byte[] readBytes(DataInputStream input, int count, long limit) throws IOException
	{
		// A negative count, or one longer than the bytes that can remain, fails before anything is
		// allocated.
		if (count < 0 || count > limit)
			throw (new IOException());
		// Both sizes are capped at 1024, so a large count read from the stream does not allocate
		// its full size up front. A count of 0 skips the loop and yields an empty array.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(count, 1024));
		byte[] chunk = new byte[Math.min(count, 1024)];
		int left = count;
		while (left > 0)
		{
			int read = input.read(chunk, 0, Math.min(left, chunk.length));
			// End of stream before count bytes have arrived is an error, not a short result.
			if (read < 0)
				throw (new EOFException());
			buffer.write(chunk, 0, read);
			left -= read;
		}
		return(buffer.toByteArray());
	}

	// ---------------------------------------------------------------------
	// Stashed the incoming bytes if the message is non-null and if it
	// has an embedded version record segment. Then deliver the message
	// if the listener is instantiated.
	// ---------------------------------------------------------------------
	private static void deliver(MessageListener listener, Message message)
	{
		Segment segment;
		// For each message returned from the server, check to see whether it
		// has a version segment defined. If it is found, then it is recorded,
		// even when there is no listener to deliver the message to...
		if (null != message && null != (segment = message.getSegment(99)))
		{
			Utility.writeRMS(segment.getBytes(), MessageManager.VERSIONCONTROL_NAME);
		}
		if (null != listener)
			listener.messageReply(message);
	}
}
