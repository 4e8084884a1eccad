import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedList;

/** Local UDP socket (one server, one or more clients) */
public class SocketPipe implements CustomHandler<Object>,Runnable
{
	static final int BUF_SIZE=1024;
	/**
	 * Every datagram must start with MSG or it is ignored. ACK answers each one.
	 */
	static final String MSG="Gfbgrfh35%Y34g5Q",ACK="^YB4grweg&Igf32v";
	static InetAddress localhost;

	private LinkedList<Listener> list;
	private volatile boolean running;
	private boolean source,sink;
	private DatagramSocket socket;
	private int port;

	/** Construct a new socket */
	public SocketPipe(int port)
	{
		list=new LinkedList<Listener>();
		running=source=sink=false;
		this.port=port;
		// A port of 0 or less means no socket. Listeners then get a status notice on registration.
		if(port<=0)
			socket=null;
		else
		{
			try
			{
				if(localhost==null)
					localhost=InetAddress.getByName("localhost");
				socket=new DatagramSocket(port); // Server
				source=true;
			}
			catch(Exception x)
			{
				try
				{
					socket=new DatagramSocket(); // Client
					socket.connect(localhost,port);
				}
				catch(Exception x2) {socket=null;} // Fail
			}
			if(socket!=null)
			{
				Thread t=new Thread(this);
				t.setDaemon(true);
				t.start();
			}
		}
	}

	/** Register a listening object to recieve socket notices */
	public void addListener(Listener listener)
	{
		list.add(listener);
		// Late listeners get the current status at once. The listener itself is the event data, so
		// only it is told.
		if(source||sink||socket==null)
			CustomEvent.fire(this,listener); // Report current status
	}

	/** Close the socket */
	public void close()
	{
		if(socket!=null)
		{
			socket.close();
			socket=null;
			source=sink=false;
		}
	}

	/** Destructor for socket */
	protected void finalize()
		{close();}

	/** Handle an event pulse */
	public void handleEvent(CustomEvent<Object> event)
	{
		Object o=event.getData();
		// Null data is a status change for all listeners; a registered listener is a catch-up
		// notice for that one only; anything else is a message.
		if(o==null) // Connection established or lost
			for(Listener listener:list)
				listener.socketCreated();
		else if(list.contains(o)) // Addition event for one listener
			((Listener)o).socketCreated();
		else // Text event for all listeners
			for(Listener listener:list)
				listener.messageReceived(o.toString());
	}

	/** Obtain the socket's port */
	public int port()
		{return port;}

	/** Unregister a listening object to stop recieving socket notices */
	public void removeListener(Listener listener)
		{list.remove(listener);}

	/** Workhorse routine for the socket thread */
	public void run()
	{
		synchronized(this)
		{
			// Only one thread may run the loop, and a connected client never listens.
			if(running||sink) // Already running on another thread or in client mode
				return;
			running=true;
		}
		DatagramPacket packet=new DatagramPacket(new byte[BUF_SIZE],BUF_SIZE);
		try
		{
			while(source) // Server mode: listen until closed
			{
				socket.receive(packet);
				if(!packet.getAddress().equals(localhost))
					continue;
				String str=new String(packet.getData(),0,packet.getLength());
				if(str.startsWith(MSG))
				{
					str=str.substring(MSG.length());
					// Even an empty payload is acknowledged, since that is a client's handshake.
					// Only text with content is passed on.
					send(ACK,packet.getPort());
					if(str.length()>0)
						CustomEvent.fire(this,str.trim());
				}
			}
			// Client handshake: up to three datagrams with a 1 second timeout each. A timeout
			// throws and leaves sink false.
			if(send(MSG,port)) // Attempt to establish connection
			{
				socket.setSoTimeout(1000); // 1 sec
				for(int i=0;i<3;i++)
				{
					socket.receive(packet);
					if(packet.getAddress().equals(localhost))
					{
						if(new String(packet.getData(),0,packet.getLength()).startsWith(ACK))
							sink=true; // Connection complete
						break;
					}
				}
			}
		}
		catch(Exception x)
			{/* Notify listeners outside this catch statement */}
		// Clients report their result before a failed socket is closed below.
		if(!source&&socket!=null) // Report changed status
			CustomEvent.fire(this,null);
		if(!sink) // Close socket
			close();
		running=false; // No longer running
	}

	/** Send a message to a waiting listener
	 @param msg The message to send
	 @return False if the connection is closed */
	public boolean send(String msg)
		{return sink&&socket!=null&&send(MSG+msg,port);}

	/** Send an encoded message to a server port
	 @param msg The message to send
	 @param port The port to connect to
	 @return False if the message didn't go through */
	private boolean send(String msg,int port)
	{
		byte[] buf=msg.getBytes();
		try
		{
			// Longer messages are cut to BUF_SIZE bytes, the receiver's buffer size.
			socket.send(new DatagramPacket(buf,Math.min(BUF_SIZE,buf.length),localhost,port));
			return true;
		}
		catch(Exception x)
			{return false;}
	}

	/** Obtain whether the socket is connected to another process */
	public boolean sink()
		{return sink;}

	/** Obtain whether the socket is preparing to receive messages */
	public boolean source()
		{return source;}

	/** Network event interface */
	public static interface Listener
	{
		/** Reports a new message */
		public void messageReceived(String msg);
		/** Reports socket creation */
		public void socketCreated();
	}
}
