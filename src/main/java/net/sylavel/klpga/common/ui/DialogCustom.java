/*
 * Push popup activity that fills its title, message and optional image from the starting intent's
 * extras. Confirm starts MainActivity in a new task and then closes the popup. The url extra is
 * handed on as the landing page only when it begins with "http". Close just finishes.
 */
package net.sylavel.klpga.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.sylavel.klpga.MainActivity;
import net.sylavel.klpga.R;

/**
 * The push popup: title, message and, for an image push, the popup image. Confirm opens the push's
 * url as a tap on its notification does; close only closes.
 */
public class DialogCustom extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);

        Intent intent = getIntent();
        final String url = intent.getStringExtra("url");
        String popupImage = intent.getStringExtra("popupImage");

        ((TextView) findViewById(R.id.dialog_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.dialog_message)).setText(intent.getStringExtra("msg"));

        ImageView imageView = findViewById(R.id.dialog_image);
        // Without a popupImage extra, the image view is removed from the layout instead of being
        // left empty.
        if (popupImage != null) {
            Glide.with(this).load(popupImage).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(DialogCustom.this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The prefix test admits https as well. A null or non-web url still opens
                // MainActivity, only without the landing extra.
                if (url != null && url.startsWith("http")) {
                    mainIntent.putExtra(MainActivity.ARGS_LANDING_PAGE_URL, url);
                }
                startActivity(mainIntent);
                // Finishing right after the start keeps the popup from staying in the back stack
                // behind the main screen.
                finish();
            }
        });
        findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
