/*
 * Shows a settings screen with one push-message checkbox and a back button that finishes the
 * activity. onCreate inflates the layout and calls initSettings, which loads the stored flag from
 * ConfigUtil into the box. onPause writes the box's current state back, so a change is saved
 * whenever the screen leaves the foreground, not at the moment of the tap.
 */
package net.sylavel.klpga.common.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import net.sylavel.klpga.R;
import net.sylavel.klpga.common.utility.ConfigUtil;

public class Settings extends Activity implements CompoundButton.OnCheckedChangeListener {
	Context mContext;
	
	private Button mBtBack;
	
	private CheckBox mCbPushMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		mContext = this;
		
		initSettings();
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		ConfigUtil.setPushSettingAllMsg(mContext, mCbPushMessage.isChecked());
	}
	
	private void initSettings(){
		mBtBack = findViewById(R.id.bt_settings_back);
		mBtBack.setOnClickListener(new View.OnClickListener() { 
	          public void onClick(View v) {
	        	  finish();
	          }
	    });
		
		mCbPushMessage = findViewById(R.id.cb_pushmessage_set);
		// The stored value is applied before the listener is attached on the next line, so
		// restoring it does not fire onCheckedChanged; only the user's own taps reach it.
		initCheckItem();
		mCbPushMessage.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (buttonView == mCbPushMessage && isChecked == true) {
			checkAllItem();
		}
		
	}
	
	private void initCheckItem(){
		mCbPushMessage.setChecked(ConfigUtil.getPushSettingAllMsg(mContext));
		
		if (mCbPushMessage.isChecked()) {
		} else {
		}
	}
	
	private void checkAllItem(){
		
	}
}
