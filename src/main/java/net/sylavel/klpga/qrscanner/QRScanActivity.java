/*
 * Launches a barcode scan on creation and returns the scanned text to its caller, then closes;
 * ZXing's IntentIntegrator starts the scanner and decodes its reply.
 */
package net.sylavel.klpga.qrscanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class QRScanActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		new IntentIntegrator(this).initiateScan();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		//retrieve scan result
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			
			Intent returnIntent = new Intent();
			if (scanResult.getContents() != null) 
			{
				 String url = scanResult.getContents();
				 returnIntent.putExtra("URL", url);
				// Success returns result code 0 with the text under the "URL" extra; a scan with
				// no text gives code 1 with no data.
				setResult(0, returnIntent);
				finish();
			}
			else
			{
				setResult(1);
				finish();
			}
	}
}
