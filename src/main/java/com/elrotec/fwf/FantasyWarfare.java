/*
 * Main menu screen that applies the saved language preference to the app's resources and then
 * opens the next screen for whichever button was pressed. onCreate switches the locale before
 * inflating the layout and records the two-letter code it ended up with. onResume compares that
 * code with the preference and relaunches the screen when they differ, so a language chosen in
 * Options takes effect on return. Game modes travel to the next screen as an int under the
 * "GameType" extra.
 */
package com.elrotec.fwf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.elrotec.fwf.Game.GameType;

import java.util.Locale;

public class FantasyWarfare extends Activity implements View.OnClickListener
{
    public static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    private Button btnHotSeat;
    private Button btnSetup;
    private Button btnIA;
    private Button btnOnline;
    private Button btnOptions;
    private Button btnRules;
    /**
     * Two-letter language code in effect when the layout was inflated; onResume compares the
     * preference against it.
     */
    private String language;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Set Language
		String strLang = PreferenceManager.getDefaultSharedPreferences(this).getString("Language", "");
		Configuration conf = getBaseContext().getResources().getConfiguration();
		// An empty preference leaves the system locale untouched. Example: saved "fr" against
		// current "fr" changes nothing, while saved "fr" against "en" switches the locale.
		if (!strLang.equals(""))
		{
			if (!strLang.equals(conf.locale.getLanguage().substring(0, 2)))
			{
				Locale locale = new Locale(strLang);
				Locale.setDefault(locale);
				conf.locale = locale;
				// This has to happen before setContentView below so the layout and strings load in
				// the chosen language.
				getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
			}
		}
		language = conf.locale.getLanguage().substring(0, 2);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		
		btnOnline = (Button) findViewById(R.id.btnOnline);
		btnOnline.setOnClickListener(this);
		
		btnSetup = (Button) findViewById(R.id.btnSetup);
		btnSetup.setOnClickListener(this);
		
		btnIA = (Button) findViewById(R.id.btnIA);
		btnIA.setOnClickListener(this);
		
		btnHotSeat = (Button) findViewById(R.id.btnHotSeat);
		btnHotSeat.setOnClickListener(this);
		
		btnRules = (Button) findViewById(R.id.btnRules);
		btnRules.setOnClickListener(this);

		btnOptions = (Button) findViewById(R.id.btnOptions);
		btnOptions.setOnClickListener(this);
	}
	
	public void onResume()
	{
		//Restart the activity if the language preference changed
		String strLang = PreferenceManager.getDefaultSharedPreferences(this).getString("Language", "");
		if (!strLang.equals(""))
		{
			// Example: the screen was built in "en" and the user picks "fr" in Options; on return
			// the codes differ, so this instance finishes and a new one runs onCreate with the new
			// locale.
			if (!strLang.equals(language))
			{
				Exit();
				Intent intent = new Intent(this, FantasyWarfare.class);
				startActivity(intent);
			}
		}
		super.onResume();
	}
	
	public void onClick(View v)
	{
		if (v == btnRules)
			startActivity(new Intent(this, Rules.class));
		else 
		{
			if (v == btnOnline)
				startActivity(new Intent(this, Lobby.class));
			else
			{
				// Setup goes straight to Game, while the IA and hot-seat modes first pass through
				// PlayerConfig, with the mode carried in the same "GameType" extra.
				if (v == btnSetup)
				{
					Intent intent = new Intent(this, Game.class);
					Bundle b = new Bundle();
					b.putInt("GameType", GameType.Setup.getValue());
					intent.putExtras(b);
					startActivity(intent);
				}
				else if (v == btnIA)
				{
					Intent intent = new Intent(this, PlayerConfig.class);
					Bundle b = new Bundle();
					b.putInt("GameType", GameType.IA.getValue());
					intent.putExtras(b);
					startActivity(intent);
				}
				else if (v == btnHotSeat)
				{
					Intent intent = new Intent(this, PlayerConfig.class);
					Bundle b = new Bundle();
					b.putInt("GameType", GameType.HotSeat.getValue());
					intent.putExtras(b);
					startActivity(intent);
				}
				else if (v == btnOptions)
				{
					startActivity(new Intent(this, Options.class));
				}
				else
					Toast.makeText(this, "Action not implemented yet.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void Exit()
	{
		this.finish();
	}
}
