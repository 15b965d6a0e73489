/*
 * Keeps one TCP connection to a server on a background thread and relays text between it and the
 * app through permission-guarded broadcasts. Commands arrive as broadcasts whose "data" extra
 * starts with a prefix such as "send:", and the receiver dispatches them by that prefix.
 * Connectivity broadcasts set isConnected, which decides whether Resume starts a connection and
 * which status is reported. onStartCommand takes the host and port and starts the first
 * ConnectSocket thread, and Resume and Reconnect start later ones. The socket, out, _connect and
 * _thread fields are shared between the main thread, the connection thread and the send executor.
 */
package com.peldador;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketService extends Service  {

	public static final String ACTION_START = "com.sprc..broadcast.action.START";	
	public static final String ACTION_STOP = "com.peldador.broadcast.action.STOP";
	public static final String ACTION_TO_SERVICE = "com.peldador.broadcast.action.TO_SERVICE";
	public static final String ACTION_FROM_SERVICE = "com.peldador.broadcast.action.FROM_SERVICE";
	/**
	 * Every message is a prefix followed by its payload, for example "send:hello" asks the service
	 * to send "hello".
	 */
	public static final String SERVICE_START = "start:";
	public static final String SERVICE_USERINFO = "toast:";
	public static final String SERVICE_STATUS = "status:";
	public static final String SERVICE_RESPONSE = "net:";
	public static final String SERVICE_SEND = "send:";
	public static final String SERVICE_INVALID = "invalid:";
	public static final String SERVICE_RECONNECT = "reconnect:";
	public static final String SERVICE_RESUME = "resume:";
	public static final String SERVICE_STOP = "stop:";
	/**
	 * Payloads that follow the "status:" prefix.
	 */
	public static final String STATUS_CON = "connected";
	public static final String STATUS_DISCON = "disconnected";
	public static final String STATUS_OFFLINE = "offline";
	
	/**
	 * Returns the prefix that the "data" extra starts with, or "invalid:" when none matches; for
	 * example "status:connected" gives "status:". No prefix starts with another, so the order of
	 * the checks does not change the result.
	 */
	public static String DecodeIntentToService(Intent intent)
	{	
		String s = intent.getCharSequenceExtra("data").toString();

		if(s.startsWith(SERVICE_RESPONSE))		
			return SERVICE_RESPONSE;
		else if(s.startsWith(SERVICE_USERINFO))		
			return SERVICE_USERINFO;			
		else if(s.startsWith(SERVICE_STATUS))				
			return SERVICE_STATUS;			
		else if(s.startsWith(SERVICE_SEND))				
			return SERVICE_SEND;
		else if(s.startsWith(SERVICE_RECONNECT))			
			return SERVICE_RECONNECT;	
		else if(s.startsWith(SERVICE_RESUME))			
			return SERVICE_RESUME;
		else if(s.startsWith(SERVICE_STOP))			
			return SERVICE_STOP;
		else if(s.startsWith(SERVICE_START))				
			return SERVICE_START;	
		else
			return SERVICE_INVALID;
	}
	
	/**
	 * Returns the payload after the matched prefix, for example "net:hello" gives "hello"; text
	 * with no known prefix comes back whole.
	 */
	public static String DecodeIntentToMessage(Intent intent)
	{	
		String s = intent.getCharSequenceExtra("data").toString();

		if(s.startsWith(SERVICE_RESPONSE))		
			return s.substring(SERVICE_RESPONSE.length());
		else if(s.startsWith(SERVICE_USERINFO))		
			return s.substring(SERVICE_USERINFO.length());
		else if(s.startsWith(SERVICE_STATUS))				
			return s.substring(SERVICE_STATUS.length());
		else if(s.startsWith(SERVICE_SEND))				
			return s.substring(SERVICE_SEND.length());
		else if(s.startsWith(SERVICE_RECONNECT))			
			return s.substring(SERVICE_RECONNECT.length());
		else if(s.startsWith(SERVICE_RESUME))			
			return s.substring(SERVICE_RESUME.length());
		else if(s.startsWith(SERVICE_STOP))			
			return s.substring(SERVICE_STOP.length());
		else if(s.startsWith(SERVICE_START))				
			return s.substring(SERVICE_START.length());
		else
			return s;
	}	
	
	
	/**
	 * Defaults that onStartCommand overwrites from the start intent.
	 */
	String server_ip = "192.168.1.112";
	int server_port = 5000;
	String loginID = "default";
	public static final String LOG_TAG = "SocketService";
	Socket socket;
	/**
	 * Null while there is no connection; sendMessage reads it to decide whether it can write.
	 */
	PrintWriter out;
	InetAddress serverAddr;
	Thread _thread;
	/**
	 * The connection that currently owns the socket; each ConnectSocket compares itself to this to
	 * find out whether it has been replaced.
	 */
	volatile ConnectSocket _connect;
	// Writes to the server run here in order, as Android allows no network use on the main thread.
	ExecutorService sender = Executors.newSingleThreadExecutor();

	private final IBinder myBinder = new LocalBinder();
	/**
	 * Set only by connectivity broadcasts, so it stays false until one reports a connected
	 * network.
	 */
	boolean isConnected = false;
	
	/**
	 * Lets a client bound in the same process get this service and call its public methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public SocketService getService() {
	    	return SocketService.this;
	   	}
	}
	
	
	 @Override
	 public IBinder onBind(Intent intent) {
	  return myBinder;
	 } 
	 
	// Handles commands from the activity and network connectivity changes
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// The status reply has three cases: "offline" when the network is down, "connected" when
		// the connection thread is alive, and "disconnected" when the network is up but no thread
		// runs.
		private void ServiceAction(Context context, Intent intent)
		{
			
			String s = intent.getCharSequenceExtra("data").toString();

			if(s.startsWith(SERVICE_SEND))			
			{
				s = s.substring(SERVICE_SEND.length());
				Log.i(LOG_TAG, "Service SERVICE_SEND: " + s );
				sendMessage(s);
			}
			else if(s.startsWith(SERVICE_RECONNECT))			
			{
				Log.i(LOG_TAG, "Service SERVICE_RECONNECT" );
				Reconnect();
			}
			else if(s.startsWith(SERVICE_RESUME))
			{
				Log.i(LOG_TAG, "Service SERVICE_RESUME" );
				Resume();
			}
			else if(s.startsWith(SERVICE_STOP))
			{
				Log.i(LOG_TAG, "Service SERVICE_STOP" );
				Stop();
			}
			else if(s.startsWith(SERVICE_STATUS))
			{
				if(!isConnected)
				{
					Log.i(LOG_TAG, "Service SERVICE_STATUS: STATUS_OFFLINE");
					sendToActivity(SERVICE_STATUS, STATUS_OFFLINE);
				}
				else
				{
					if(_thread != null && _thread.isAlive())
					{
						Log.i(LOG_TAG, "Service SERVICE_STATUS: STATUS_CON");
						sendToActivity(SERVICE_STATUS, STATUS_CON);
					}
					else
					{
						Log.i(LOG_TAG, "Service SERVICE_STATUS: STATUS_DISCON");
						sendToActivity(SERVICE_STATUS, STATUS_DISCON);
					}
				}
			}
			else 
				Log.e(LOG_TAG, "Service unknown message:"+s );
			
		}
		
		// The first connected network ends the scan. Only the change from down to up calls Resume,
		// so repeated broadcasts while online start no extra threads. With no connected network,
		// the flag drops and the connection is torn down.
		private boolean ConnectivityAction(Context context, Intent intent)
	 {
		 Log.i(LOG_TAG, "Conectiv!");
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null)
			{
				NetworkInfo[] info = cm.getAllNetworkInfo();
		        if (info != null) 
		        {
		            for (int i = 0; i < info.length; i++) 
		            {
		                if (info[i].getState() == NetworkInfo.State.CONNECTED)
		                {
		                	if(!isConnected)
		                	{
		                	  Log.i(LOG_TAG, "Internet avialable!");
		                	  isConnected = true;
		                	  Resume();
		                	}
		                		
		                	  return true;
		                }
		            }
		        }
			}
			
			Log.i(LOG_TAG, "Lost connection to the internet!");
			isConnected = false;
			DisconnectAndEndThread();
			
			return false;
		}
	 

	 @Override
	 public void onReceive(Context context, Intent intent) {
		        // Each action is checked on its own, so an intent is handled by whichever branch
		        // matches its action.
		        String action = intent.getAction();
		        
		        if (action.equalsIgnoreCase(ACTION_TO_SERVICE))
		            ServiceAction(context,intent);
		        
		        if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))
		        	ConnectivityAction(context,intent);

	 }
	 };
	 
	 
	 @Override
	 public void onCreate() {
		 super.onCreate();
		 IntentFilter myFilter = new IntentFilter(ACTION_TO_SERVICE); 
		 myFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); 
		 // With this permission argument, only senders that hold the permission can deliver
		 // broadcasts to the receiver.
		 registerReceiver(mReceiver, myFilter, "com.peldador.permission.ALLOW", null);

		 }
	 
	/**
	 * After the teardown, _thread is null, so Resume starts a fresh thread whenever the network
	 * flag is up.
	 */
	public void Reconnect()
	{
		DisconnectAndEndThread();
		Resume();
	}

	 
	public void Resume()
	{
		if(isConnected)
		{
			if(_thread != null && _thread.isAlive())
			{
				Log.i(LOG_TAG,"Thread is running");
				sendToActivity(SERVICE_STATUS, STATUS_CON);
			}
			else
			{
				// The finished thread is dropped, and a new thread runs a new ConnectSocket,
				// which reads the current server_ip and server_port.
				_thread = null;
				Log.i(LOG_TAG,"Reconnect....");
				_connect = new ConnectSocket(this);
				_thread = new Thread(_connect);		  
				_thread.start();	
			}
		}
		else
			sendToActivity(SERVICE_STATUS, STATUS_OFFLINE);
		
	};
	 
	/**
	 * Tears down the connection before stopping, so no thread keeps reading once the service ends.
	 */
	public void Stop()
	{
		DisconnectAndEndThread();
		Log.i(LOG_TAG,"stop....");
		this.stopSelf();
	}
	
	public void sendMessage(final String message) {

		// The queued task uses the writer that exists at call time, even if CloseSocket nulls the
		// field before the task runs. checkError flushes and reports whether an earlier write
		// failed; PrintWriter never throws on a failed write and only sets that flag.
		final PrintWriter writer = out;
		if(writer == null || writer.checkError())
		{

			sendToActivity(SERVICE_USERINFO, "No connection to server");
			Log.i(LOG_TAG, "Message NOT Send - no connection to server: "+ message);
			
		}
		else	
		{
			System.out.println("in sendMessage" + message);		
			sender.execute(new Runnable() {
				public void run() {
					writer.println(message);
					writer.flush();
				}
			});

		}
	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		try
		{
			Log.i(LOG_TAG,"ToastonStartCommand1");
			
			// Each start replaces the host and port, but a connection that already exists keeps
			// running with the values it read; a missing port extra gives 80.
			server_ip = intent.getStringExtra("server_ip");
			server_port = intent.getIntExtra("server_port", 80);
			
			if(_connect == null)
				_connect = new ConnectSocket(this);
				
				else 
				Log.e(LOG_TAG,"there is already an instance of _connect");
				
					
			  if(_thread == null)
			  {
				  _thread = new Thread(_connect);		  
				  _thread.start();	  		  
			  }
			  else
				  Log.e(LOG_TAG,"there is already an instance of _thread");
			
		}
			  
		catch(Exception e)
		{
			Log.e(LOG_TAG,"onStartCommandr",e);
		}
	
		// The system restarts the service after killing it, with the last start intent again.
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * Each instance makes one connection attempt and reads until the stream ends, an error occurs
	 * or bRunning is cleared.
	 */
	class ConnectSocket implements Runnable
	{
		SocketService mService;
		/**
		 * Cleared by DisconnectAndEndThread so that the IOException from a deliberately closed
		 * socket is logged as a plain close, not reported to the app as a server close.
		 */
		public boolean bRunning = false;
		public ConnectSocket(SocketService service)
		{
			mService = service;
		}
		
		public void run()
		{
			try 
			{
				// Name lookup happens here, off the main thread, and may block.
				serverAddr = InetAddress.getByName(server_ip);

				Log.i(LOG_TAG,"Connecting to "+serverAddr.getHostAddress()+"...");
				
				// A thread that DisconnectAndEndThread gave up waiting for leaves the socket alone.
				if(_connect != this)
					return;

				socket = new Socket();
				// Waits at most 10000 ms for the connection; a failure goes to the outer catch,
				// which reports it to the app.
				socket.connect(new InetSocketAddress(serverAddr, server_port),10000);
				
				Log.i(LOG_TAG,"Connecting to "+serverAddr.getHostAddress() + ":" + server_port);
					
				try 
				{
					bRunning = true;
					
					sendToActivity(SERVICE_STATUS, STATUS_CON);

					// Autoflush is on, so each println in sendMessage is flushed.
					out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
					
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					
					while(bRunning)
					{
						// Blocks until a full line arrives; the line goes to the app without its
						// terminator, as "net:" plus the text.
						String s = bufferedReader.readLine();
						// Null means the server ended the stream.
						if(s == null)
						{
							
							sendToActivity(SERVICE_USERINFO,"Connection closed by server");
							Log.i(LOG_TAG, "Connection closed by server");
							break;
							
						}
						
						mService.sendToActivity(SERVICE_RESPONSE,s);
					}
					
				}
				catch (IOException e) 
				{
					if(bRunning)
					{
						sendToActivity(SERVICE_USERINFO,"Connection closed by server");
						Log.i(LOG_TAG, "Connection closed by server");
					}
					else
						Log.i(LOG_TAG, "Connection closed");
				}
				catch (Exception e) 
				{
					sendToActivity(SERVICE_USERINFO,e.toString());
					Log.e(LOG_TAG,"Error:",e);
				}
			}
			catch (Exception e) 
			{
				if(e!=null)
				{
					sendToActivity(SERVICE_USERINFO,e.toString());
					Log.e(LOG_TAG,"Error",e);
				}
				else
				{
					sendToActivity(SERVICE_USERINFO,"Error");
					Log.e(LOG_TAG,"Error");
				}
							
			} 
			
			// Runs after every exit path, unless a newer connection has replaced this one. The
			// final status depends on the network: if it is up, the status is disconnected; if it
			// is down, offline.
			if(_connect != null && _connect != this)
				return;
			CloseSocket();
			bRunning = false;
			
			if(isConnected)
				sendToActivity(SERVICE_STATUS, STATUS_DISCON);
			else
				sendToActivity(SERVICE_STATUS, STATUS_OFFLINE);
			
			Log.i(LOG_TAG, "Thread ends");
		}
	}

	
	
	/**
	 * Joins prefix and text into the "data" extra, for example ("status:", "offline") gives
	 * "status:offline"; only receivers that hold the permission get it.
	 */
	void sendToActivity(String service,String text)
	{
		Log.d(LOG_TAG,"Sending message to activity: "+text);
		Intent intent = new Intent(ACTION_FROM_SERVICE);
		intent.putExtra("data", service+text);
		sendBroadcast(intent, "com.peldador.permission.ALLOW");
				
	}
	
	/**
	 * Closing the socket makes a readLine blocked on the connection thread throw, which ends its
	 * loop. Both fields are set to null so that later calls see no connection, and exceptions are
	 * ignored so the cleanup always finishes.
	 */
	private void CloseSocket()
	{		
		try 
		{ 
			if (socket != null)
			{
				if(!socket.isClosed())
				{
					 socket.close();
				}
				 socket = null;
			}
		} 
		catch (Exception ignore )
		{ 
		}		
		if(out != null)
		{
			try
			{
				out.close();
			}
			catch (Exception ignore )
			{ 
			}
			
			out = null;
		}
	}
	
	 /**
	  * Runs when code calls stopService on this service object; the app hears "offline" before the
	  * call is passed on.
	  */
	 @Override
	 public boolean stopService(Intent intent) {
		 
		 	sendToActivity(SERVICE_STATUS, STATUS_OFFLINE);	 	
	        Log.i(LOG_TAG,"stopService");
	                
	        
	        return super.stopService(intent);
	    }

	/**
	 * The order matters: the flag marks the close as deliberate, clearing _connect stops a late
	 * thread from touching new state, and closing the socket breaks the blocking read so the join
	 * can return. The join waits at most 1000 ms. If the calling thread is interrupted, it
	 * interrupts the connection thread instead. _thread is cleared in every case.
	 */
	private void DisconnectAndEndThread()
	{	
		 Log.i(LOG_TAG,"DisconnectAndEndThread");

		  if(_connect != null)
			  _connect.bRunning = false;
		  // A thread that outlives the join below then knows that it is no longer the connection.
		  _connect = null;
		  CloseSocket();
		  
		  if(_thread != null && _thread.isAlive())
		  {	
		  	try {
		  		_thread.join(1000);
		  	} 
		  	catch (Exception e) 
		  	{
		  		_thread.interrupt();
		  	}
		  }		  
		  _thread = null;
	}
	 
	/**
	 * The receiver is removed first so that no broadcast can call Resume during teardown. shutdown
	 * lets queued writes run but accepts no new ones.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);	
		
		  DisconnectAndEndThread();
		  sender.shutdown();
		super.onDestroy();
	}

	
	
}
