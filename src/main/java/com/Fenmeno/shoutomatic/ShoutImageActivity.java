/*
 * Shows a shout's full-size image with a close button, reading the shouter id, shout identifier
 * and image address from the launching intent's extras. The close button and a tap on the image
 * share one listener. It starts PlayShoutActivity with FLAG_ACTIVITY_CLEAR_TOP and passes the same
 * two identifiers back, so that screen can show the same shout again.
 */
package com.Fenmeno.shoutomatic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ShoutImageActivity extends Activity {
    
    ImageView shoutPicImageViewExpanded;
    Button imageCloseButton;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shout_image_activity);
        Bundle extras = getIntent().getExtras();

        final String shouter = extras.getString("shouter_id");
        final String shoutIdentifier = extras.getString("shout_identifier");
        String shoutFullImage = extras.getString("shout_full_image");
        
        imageCloseButton = (Button) findViewById(R.id.imageCloseButton);
        // Declared final so the image view can reuse the same listener below.
        final View.OnClickListener imageCloseButtonClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Start an Intent to the PlayShoutActivity
                Intent close = new Intent(ShoutImageActivity.this, PlayShoutActivity.class);
                close.putExtra("shouter_id", shouter);
                close.putExtra("shout_identifier", shoutIdentifier);
                close.putExtra("from_welcome", false);
                close.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(close);
            }
        };
        imageCloseButton.setOnClickListener(imageCloseButtonClickListener);
        
        // Without an image extra, the image view gets no listener and no content, and only the
        // close button leads back.
        if(shoutFullImage != null){
            ImageLoader imageLoader = ImageLoader.getInstance();
            // Initialized with the default configuration on each creation, before displayImage,
            // which needs an initialized loader.
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
            shoutPicImageViewExpanded = (ImageView)findViewById(R.id.shoutFullImage);
            shoutPicImageViewExpanded.setImageURI( Uri.parse(Utilities.fixShoutomaticURLs(shoutFullImage)) );
            shoutPicImageViewExpanded.setOnClickListener(imageCloseButtonClickListener);
            imageLoader.displayImage(Utilities.fixShoutomaticURLs(shoutFullImage), shoutPicImageViewExpanded);
            
        }

        
    }

}
