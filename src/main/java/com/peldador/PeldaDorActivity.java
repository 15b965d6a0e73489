/*
 * Main screen: it reads connection settings from the "SAVED_VALUES" preferences, builds the MJPEG
 * URL of the webcam and streams it into an MjpegView through a background task, and stops playback
 * on pause. User actions (holding the key, tapping the light, reconnecting, menu items) become
 * "TO_SERVICE" broadcasts whose "data" extra is a prefix plus text, and SocketService is started
 * with the server address and login ID. Replies arrive as "FROM_SERVICE" broadcasts and are
 * dispatched by prefix to update the lamp icons, the bell notification, the connection icon or a
 * toast. New settings come back as the result of SettingsActivity, are saved, and the activity
 * relaunches itself so that onCreate rereads them.
 */
package com.peldador;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PeldaDorActivity extends ActionBarActivity {
    public final static String LOG_TAG = "DoorViewer";


	// codes to send intents
	private static final int REQUEST_SETTINGS = 0;
	
	/**
	 * Declared in the main layout; the stream from each WebCamStream task ends up here.
	 */
	private MjpegView mv;
	/**
	 * Replaced by a new task in onCreate and in every onResume, because each AsyncTask instance
	 * can run only once.
	 */
	private WebCamStream stream;
	
	// default connection values
    String server_ip = "192.168.1.112";
    /**
     * Fallback values: onCreate replaces each field with the stored preference when one exists.
     */
    String webcam_ip = "192.168.1.135";
    String loginID = "Default";
    int server_port = 5000;
    int webcam_port = 80;
    
    /**
     * Built once in onCreate from webcam_ip and webcam_port, so a port or IP change only takes
     * effect after the activity is recreated.
     */
    String url = "";
    public ImageView ivLight, ivOpenDoor, imgStatus;
    /**
     * ring records whether the bell notification is showing, so repeated "bell:1" messages post it
     * once and "bell:0" cancels it only when it was posted.
     */
    Boolean ring = false, isConnected = false;
    
    @Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Replaces the stored intent so that later getIntent calls see this newest intent and not
	    // the one that first launched the activity.
	    setIntent(intent);
	 
	    processExtraData();
	}
    
    private void processExtraData() {
		setVisible(true);
	}

	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// These are the same keys that onActivityResult writes, and the current field values serve
    	// as defaults when a key is missing.
    	SharedPreferences settings = getSharedPreferences("SAVED_VALUES", MODE_PRIVATE);
    	server_ip = settings.getString("server_ip", server_ip);
        server_port = settings.getInt("server_port", server_port);
        webcam_ip = settings.getString("webcam_ip", webcam_ip);
        webcam_port = settings.getInt("webcam_port", webcam_port);
        loginID = settings.getString("loginID", loginID);
    	
    	url = "http://" + webcam_ip + ":" + String.valueOf(webcam_port) + "/videostream.cgi?user=gast&pwd=gast";
    	Log.i(LOG_TAG, "Webcam@" + url);
        
        setContentView(R.layout.main);
        mv = (MjpegView) findViewById(R.id.mv); 
        ivLight = (ImageView) findViewById(R.id.ivBulk);
        ivOpenDoor = (ImageView) findViewById(R.id.ivKey);
        imgStatus = (ImageView) findViewById(R.id.ivStatusCon);
        
        // door opener is active while the key is held down
        ivOpenDoor.setOnTouchListener(new View.OnTouchListener() {
        	
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// The door opener follows the finger: ACTION_DOWN sends "open:1", and ACTION_UP or
            	// a gesture that the system cancels sends "open:0", both under the "send:" prefix.
            	if(event.getAction() == MotionEvent.ACTION_DOWN) {
            		Log.i(LOG_TAG, "open:1");
    				sendToService("send:", "open:1");
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                	Log.i(LOG_TAG, "open:0");
    				sendToService("send:", "open:0");
                }
                // Consuming ACTION_DOWN is what makes the later ACTION_UP or ACTION_CANCEL reach
                // this listener, so "open:0" is always sent after "open:1".
                return true;
            }
        });
        
        stream = new WebCamStream();
    	stream.execute(url);
    	
        StartService();
        
        // register BroadcastReceiver
  		IntentFilter myFilter = new IntentFilter("com.peldador.broadcast.action.FROM_SERVICE");
  		// Only senders that hold the ALLOW permission can deliver to this receiver.
  		registerReceiver(mReceiver, myFilter, Manifest.permission.ALLOW, null);
        
        
    }
    
    /**
     * Sends "send:light" and leaves the icons alone; they change only when the service answers
     * with "light:0" or "light:1" in Service_Response.
     */
    public void onClick_Light(View v) {
    	Log.i(LOG_TAG,"SocketService.SERVICE_SEND:light");
		sendToService("send:", "light");
    }
    
    public void onClick_Reconnect(View v) {
    	Log.i(LOG_TAG,"SocketService.SERVICE_RECONNECT");
		// The one-argument overload appends empty text, so the data extra is just "reconnect:".
		sendToService("reconnect:");
    }
    
    public void onResume() {
    	try
    	{
    		stream = new WebCamStream();
        	stream.execute(url);
        	
    		// Send a message to service that the activity is resuming
    		Log.i(LOG_TAG,"SocketService.SERVICE_RESUME");
    		// Sent on every resume, including the first one right after onCreate.
    		sendToService("resume:");
    		super.onResume();
    	}
    	catch (Exception ex) {Log.e(LOG_TAG, ex.toString()); }
    }
    
    public void onRestart() {
    	super.onRestart();
    }
    
    public void onPause() {
    	super.onPause();  
    	// Playback stops here, and onResume starts a fresh WebCamStream to bring it back.
    	mv.stopPlayback();
    }
    
    // create option menu
 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 		getMenuInflater().inflate(R.layout.option_menu, menu);
 		return super.onCreateOptionsMenu(menu);
 	}
    
    // respond when a menu item is selected
 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 		Intent settings_intent;
 		boolean result = true;
 		if (item.getItemId() == R.id.opSettings) {
 			settings_intent = new Intent(this, SettingsActivity.class);
 			// Current values prefill the form; the answer comes back in onActivityResult under
 			// REQUEST_SETTINGS.
 			settings_intent.putExtra("server_ip", server_ip);
 			settings_intent.putExtra("webcam_ip", webcam_ip);
 			settings_intent.putExtra("server_port", server_port);
 			settings_intent.putExtra("webcam_port", webcam_port);
 			settings_intent.putExtra("loginID", loginID);
 			this.startActivityForResult(settings_intent, REQUEST_SETTINGS);
 		} else if (item.getItemId() == R.id.opQuit) {
 			Log.i(LOG_TAG,"SocketService.SERVICE_STOP");
 			// Quit tells the service to stop, unregisters the receiver and then ends the whole
 			// process.
 			sendToService("stop:");
 			Close();
 			System.exit(0);
 		} else if (item.getItemId() == R.id.opServiceStart) {
 			StartService();
 		} else if (item.getItemId() == R.id.opServiceStop) {
 			Log.i(LOG_TAG,"SocketService.SERVICE_STOP");
 			sendToService("stop:");
 		} else {
 			// Returning false lets the framework handle menu items not listed here.
 			result = false;
 		}
 		
 		return result;
 	}
    
    // update fields when one activity returns to another
 	@Override
 	public void onActivityResult(int requestCode, int resultCode, Intent data) {       
 		switch(requestCode) {
         case REQUEST_SETTINGS:
        	 // A cancelled result (leaving with Back) keeps the current fields and stores nothing.
        	 if (resultCode == RESULT_OK) {
        		 // SettingsActivity puts all five keys into every RESULT_OK intent, so these reads
        		 // find values.
        		 server_ip = data.getStringExtra("server_ip");
        		 webcam_ip = data.getStringExtra("webcam_ip");
        		 webcam_port = data.getIntExtra("webcam_port", webcam_port);
        		 server_port = data.getIntExtra("server_port", server_port);
        		 loginID = data.getStringExtra("loginID");
        		 
        		 // store settings in shared preferences
 	   			 SharedPreferences settings = getSharedPreferences("SAVED_VALUES", MODE_PRIVATE);
 	   			 SharedPreferences.Editor editor = settings.edit();
 	   			 editor.putString("server_ip", server_ip);
 	   			 editor.putString("webcam_ip", webcam_ip);
 	   			 editor.putInt("webcam_port", webcam_port);
 	   			 editor.putInt("server_port", server_port);
 	   			 editor.putString("loginID", loginID);
 	   			 // commit writes synchronously, so the preferences already hold the new values
 	   			 // when the relaunched activity reads them in onCreate.
 	   			 editor.commit(); 
 	   			 // restart the activity so the new settings are used
 	   			 new RestartApp().execute();
 	   			 
 	   			
        	 }
        	 break;
 		}
 	}
    
 	/**
 	 * finish() runs first, then onPostExecute starts a new PeldaDorActivity whose onCreate
 	 * rebuilds url and calls StartService with the new values.
 	 */
 	public class RestartApp extends AsyncTask<Void, Void, Void> {
	    @Override
	    protected Void doInBackground(Void... v) {
	        //finish the current activity
	    	finish();
	    	return null;
	    }
	    @Override
	    protected void onPostExecute(Void v) {
	        //reload activity
	    	startActivity(new Intent(PeldaDorActivity.this, PeldaDorActivity.class));
	    }
	}
 	 	
    // loads the camera view from the webcam
 	public class WebCamStream extends AsyncTask<String, Void, MjpegInputStream> {
 		/**
 		 * Makes one GET request to url[0]. A 401 response shuts down the client, and a protocol or
 		 * I/O error is logged; both return null. Any other status wraps the response body as an
 		 * MJPEG stream.
 		 */
 		protected MjpegInputStream doInBackground(String... url) {
 	      //TODO: if camera has authentication deal with it and don't just not work
 	      HttpResponse res = null;
 	      DefaultHttpClient httpclient = new DefaultHttpClient();     
 	      Log.d(LOG_TAG, "1. Sending http request");
 	      MjpegInputStream mis = null;
 	      
 	      try {
 	         res = httpclient.execute(new HttpGet(URI.create(url[0])));
 	         Log.d(LOG_TAG, "2. Request finished, status = " + res.getStatusLine().getStatusCode());
 	         if(res.getStatusLine().getStatusCode()==401){
 	            httpclient.getConnectionManager().shutdown();
 	            mis = null;
 	         } else {
 	        	 mis = new MjpegInputStream(res.getEntity().getContent());
 	        }
 	      } catch (ClientProtocolException e) {
 	         e.printStackTrace();
 	         Log.e(LOG_TAG, "Request failed-ClientProtocolException", e);
 	         //Error connecting to camera
 	      } catch (IOException e) {
 	         e.printStackTrace();
 	         Log.e(LOG_TAG, "Request failed-IOException", e);
 	         //Error connecting to camera
 	      }
 	 
 	      return mis;
 	   }

 	   protected void onPostExecute(MjpegInputStream result) {
 	      // result is null after a failure and is passed to the view as it is.
 	      mv.setSource(result);
 	      mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
 	      mv.showFps(true);
 	   }
 	}
     
 	private void StartService() {
 		// startService on a service that is already running delivers this new intent to it, which
 		// is how the menu's start item pushes the current server and login values.
 		Intent serviceIntent = new Intent(this, SocketService.class);
 		serviceIntent.putExtra("server_ip", server_ip);
 		serviceIntent.putExtra("server_port", server_port);
 		serviceIntent.putExtra("loginID", loginID);
        startService (serviceIntent);
 	}
 	
 	private void Close() {
 		// The receiver is registered in onCreate; this runs from the Quit menu item and from
 		// onDestroy.
 		unregisterReceiver(mReceiver);
 	}
 
 	@Override
 	protected void onDestroy() {
 		Close();
 		super.onDestroy();
 	}
 	
	// BroadcastReceiver: Action when received from service
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Do Something depending on the intent from service
			if (intent.getAction().equalsIgnoreCase("com.peldador.broadcast.action.FROM_SERVICE"))
				ServiceAction(context, intent);
				}

	private void ServiceAction(Context context, Intent intent) {
		
		// The service prefix selects the handler, and DecodeIntentToMessage supplies the rest of
		// the message to that handler.
		String service = SocketService.DecodeIntentToService(intent);

			if(service == "net:")
				Service_Response(SocketService.DecodeIntentToMessage(intent));
			else if(service == "toast:")
				Service_UserInfo(SocketService.DecodeIntentToMessage(intent));
			else if(service == "status:")
				Service_Status(SocketService.DecodeIntentToMessage(intent));
			else
			{
				// Prefixes other than "net:", "toast:" and "status:" show a long toast and are
				// logged as errors.
				Toast.makeText(PeldaDorActivity.this, "Unbekannte Nachricht:" + SocketService.DecodeIntentToMessage(intent), Toast.LENGTH_LONG).show();
				Log.e(LOG_TAG,"Unbekannte Nachricht " + SocketService.DecodeIntentToMessage(intent));
			}
		}
	};

	/**
	 * Handles server messages. "login:" is answered with "send:login:" plus loginID. For "light:"
	 * the text after the prefix picks the image, e.g. "light:1" gives "1" and sets lightbulb_on on
	 * both lamp views. "bell:" posts or cancels the notification, and any other value is logged.
	 */
	private void Service_Response(String msg) {
		String valueLight="", valueBell="";
        ImageView ivStatusBulk = (ImageView) findViewById(R.id.ivStatusBulk);
		
		if(msg.startsWith("login:"))
			sendToService("send:", "login:" + loginID);
		else if(msg.startsWith("light:"))
		{
			valueLight = msg.substring("light:".length());
			if(valueLight.equals("0")){
	             ivLight.setImageResource(R.drawable.lightbulb);
	             ivStatusBulk.setImageResource(R.drawable.lightbulb);
			}
			else if(valueLight.equals("1")){
	             ivLight.setImageResource(R.drawable.lightbulb_on);
	             ivStatusBulk.setImageResource(R.drawable.lightbulb_on);
			}
			else
				Log.e(LOG_TAG,"unbekannter Wert" + msg);
		}
		else if(msg.startsWith("bell:")){
			
			valueBell = msg.substring("bell:".length());
			if(valueBell.equals("1")){
				if(!ring)
				{	
					ring = true;
					// Tapping the notification opens PeldaDorActivity.
					Intent notyIntent = new Intent(this, PeldaDorActivity.class);
			        // Request code 0 with no flags; the same intent also brings the app forward
			        // from the notification.
			        PendingIntent pIntent = PendingIntent.getActivity(this, 0, notyIntent, 0);

			        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					
			        builder.setContentTitle(getString(R.string.app_name))
			                .setContentText("Ring ring...")
			                .setTicker("Someone wants to enter") 
			                .setSmallIcon(R.drawable.ic_launcher)
			                .setWhen(System.currentTimeMillis())
			                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			                .setAutoCancel(true)
			                .setLights(Color.GREEN, 300, 100)
			                .setContentIntent(pIntent);
			       
			        // Notification id 1 is the same id that "bell:0" cancels below, so only one
			        // bell notification exists at a time.
			        nm.notify(1, builder.build());
		    	}
	    	}
			else if(valueBell.equals("0")){
				if(ring){
					ring = false;
					NotificationManager nManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
					// setAutoCancel may already have removed it on tap; the cancel still clears
					// ring-state and display together.
					nManager.cancel(1); 
				}
			}
			else
				Log.e(LOG_TAG,"unbekannter Wert " + msg);
		}
		else if(msg.startsWith("loginresponse:"))
			Log.e(LOG_TAG,"login response currently not suporrted" + msg);
		
				   		
	}
	
	private void Service_UserInfo(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the connection state text to the lock icon: "disconnected", "connected" and "offline"
	 * each have their own image, and any other text shows plug_delete.
	 */
	private void Service_Status(String msg) {
		ImageView ivStatusCon = (ImageView) findViewById(R.id.ivStatusCon);
		if(msg.equals("disconnected")){
			ivStatusCon.setImageResource(R.drawable.lock_open);
		}
		else if(msg.equals("connected")){
			ivStatusCon.setImageResource(R.drawable.lock);
		}
		else if(msg.equals("offline")){
			ivStatusCon.setImageResource(R.drawable.earth_lock);
		}
		else{
			ivStatusCon.setImageResource(R.drawable.plug_delete);
        }
	}

	/**
	 * Send a message to service
	 * @param service service prefix of the message
	 */
	void sendToService(String service) {
		sendToService(service,"");
	}
	
	/**
	 * The data extra is the prefix and text joined, e.g. ("send:", "open:1") gives "send:open:1".
	 * Only receivers holding the ALLOW permission get it.
	 */
	void sendToService(String service, String text) {
		Log.i(LOG_TAG,"Sending message to service: " + text);
		Intent intent = new Intent("com.peldador.broadcast.action.TO_SERVICE");
		intent.putExtra("data", service + text);
		sendBroadcast(intent, Manifest.permission.ALLOW);
	}
	
}
