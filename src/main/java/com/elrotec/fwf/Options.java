/*
 * Shows a full-screen preferences screen, loaded from the options XML, with a transparent list
 * background. The About preference shows the app version in its summary and opens an About dialog
 * built in onCreateDialog. That dialog is removed when OK is pressed, so it is inflated again each
 * time. Changing the Language preference switches the default locale and the base context's
 * resource configuration, then restarts this activity so the screen is rebuilt in the new
 * language.
 */
package com.elrotec.fwf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;

public class Options extends PreferenceActivity 
{    
  public static final int DIALOG_ABOUT = 1;
  
  @Override
  protected Dialog onCreateDialog(int id) 
  {
    Dialog dialog = null;
    // Only DIALOG_ABOUT is handled; any other id returns null.
    switch (id) 
    {
      case DIALOG_ABOUT:
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.about, (ViewGroup) findViewById(R.id.about));
       
        TextView t1 = (TextView) layout.findViewById(R.id.txtAbout01);
        
        try
        {
          // A failed version lookup is swallowed, leaving the layout's own text unchanged.
          t1.setText(getResources().getString(R.string.app_name) +  " v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }
        catch (Exception e) {}
        
        final TextView t2 = (TextView) layout.findViewById(R.id.txtAbout02);
        // Email addresses in the layout's text become links, and LinkMovementMethod is needed for
        // taps on them to be handled.
        final SpannableString s = new SpannableString(t2.getText());
        Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
        t2.setText(s);
        t2.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Not cancelable, so the OK button is the only way to close it.
        dialog = (new AlertDialog.Builder(this))
                     .setView(layout)
                     .setTitle(getResources().getString(R.string.btnAbout))
                     .setCancelable(false)
                     .setPositiveButton(getResources().getString(R.string.ok), 
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                            // removeDialog discards the cached dialog instead of hiding it, so the
                            // next showDialog calls onCreateDialog again.
                            removeDialog(DIALOG_ABOUT);                            
                          }
                        }
                      ).create();
        break;
    }
    return dialog;
  }
  
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{    
	  super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Transparent so the window background shows behind the preference list.
		getListView().setBackgroundColor(Color.TRANSPARENT);		
		
		addPreferencesFromResource(R.xml.options);	
		
		Preference about = findPreference("About");		
		
		try
    {
		  about.setSummary(getResources().getString(R.string.app_name) + " v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
    }
    catch (Exception e) {}
		
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {		  
		  @Override
      public boolean onPreferenceClick(Preference preference) {
        showDialog(DIALOG_ABOUT);
        // Returning true marks the click as handled.
        return true;
      }
		});
				
		Preference language = findPreference("Language");
		
		// Defaults to the first two letters of the current locale's language code, for example
		// "en".
		language.setDefaultValue(getBaseContext().getResources().getConfiguration().locale.getLanguage().substring(0, 2));
		
		language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Locale locale = new Locale(newValue.toString());
        Locale.setDefault(locale);
        Configuration config = new Configuration();      		        
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());        
        // Restarting reloads the preference texts from resources in the new locale; finish removes
        // the old instance so it is not left on the back stack.
        startActivity(new Intent(Options.this, Options.class));          
        finish();
        // Returning true lets the preference store the new value.
        return true;
      }			
		});
	}
}
