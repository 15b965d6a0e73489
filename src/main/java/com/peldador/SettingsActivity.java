/*
 * Form for the two IP addresses, the two ports and the login ID. It is prefilled from the extras
 * that PeldaDorActivity sends, and when Done is pressed it returns all five values with RESULT_OK
 * and closes. Ports are parsed from text, and the value that was passed in is kept when the text
 * is not a number.
 */
package com.peldador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SettingsActivity extends Activity {
	 /**
	  * These defaults are used only when the activity starts without extras.
	  */
	 String server_ip = "127.0.0.1", webcam_ip = "127.0.0.1", loginID = "Default";
	 int server_port = 0;
	 int webcam_port = 0;
	
  	 EditText server_ip_input, webcam_ip_input, loginID_input;
  	 EditText server_port_input, webcam_port_input;
	 Button settings_done;
	 
     String ip_command = "/videostream.cgi?user=gast&amp;pwd=gast";
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.settings);
        Bundle extras = getIntent().getExtras();
        
        server_ip_input = (EditText) findViewById(R.id.ip_server);
   	 	webcam_ip_input = (EditText) findViewById(R.id.ip_webcam);
   	 	server_port_input = (EditText) findViewById(R.id.port_server);
		webcam_port_input = (EditText) findViewById(R.id.port_webcam);
		loginID_input = (EditText) findViewById(R.id.loginID);

        
    	// Without extras the fields keep their defaults and the inputs keep whatever the layout
    	// declares, so a bad port then falls back to 0.
    	if (extras != null) {
           	server_ip = extras.getString("server_ip"); 
            webcam_ip = extras.getString("webcam_ip"); 
            server_port = extras.getInt("server_port", server_port); 
            webcam_port = extras.getInt("webcam_port", webcam_port); 
            loginID = extras.getString("loginID", loginID);
            
            server_ip_input.setText(server_ip);
            webcam_ip_input.setText(webcam_ip);
            server_port_input.setText(String.valueOf(server_port));
            webcam_port_input.setText(String.valueOf(webcam_port));
            loginID_input.setText(String.valueOf(loginID));
    	}
    	
    	settings_done = (Button) findViewById(R.id.settings_done);

      
    	settings_done.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent intent = new Intent();
    			intent.putExtra("server_ip", server_ip_input.getText().toString());
    			intent.putExtra("webcam_ip", webcam_ip_input.getText().toString());
    		
    			// Port fields return int extras because onActivityResult reads them with
    			// getIntExtra.
    			intent.putExtra("server_port", parsePort(server_port_input.getText().toString(), server_port));
    			intent.putExtra("webcam_port", parsePort(webcam_port_input.getText().toString(), webcam_port));
    			intent.putExtra("loginID", loginID_input.getText().toString());
    			// RESULT_OK carries all five keys that PeldaDorActivity reads back. Leaving with
    			// Back returns RESULT_CANCELED, so nothing is stored.
    			setResult(RESULT_OK, intent);
    			finish();
    		}
    	});
    }

    // ports are returned as int extras; invalid input keeps the previous value
    private static int parsePort(String text, int fallback) {
    	try {
    		return Integer.parseInt(text.trim());
    	} catch (NumberFormatException e) {
    		return fallback;
    	}
    }
    
}
