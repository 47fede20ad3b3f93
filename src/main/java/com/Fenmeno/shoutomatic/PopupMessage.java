/*
 * Shows a message screen set up entirely from intent extras: message text, button label, an image
 * and an optional action. Each text extra that is absent leaves the layout's own text. The button
 * always finishes this activity; when the action is "Login" it first starts LoginActivity.
 */
package com.Fenmeno.shoutomatic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class PopupMessage extends Activity {

    Button messageCloseButton;
    TextView messageTextView;
    ImageView messageImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_message);

        Bundle extras = getIntent().getExtras();
        // All four extras are read once and are final so the click listener can use them; any of
        // them may be null.
        final String message = extras.getString("popup_message"),  messageImage = extras.getString("message_image"),  buttonText = extras.getString("message_button_text"), newAction = extras.getString("action");

        messageCloseButton = (Button) findViewById(R.id.messageCloseButton);
        messageTextView = (TextView) findViewById(R.id.popup_message);

        messageCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newAction != null) {
                    // Only the exact string "Login" matches, since compareTo returns 0 only for
                    // equal strings.
                    if (newAction.compareTo("Login")==0) {          // start LoginActivity
                        Intent closeIntent = new Intent(PopupMessage.this,LoginActivity.class);
                        // With CLEAR_TOP, an existing LoginActivity in the task is brought forward
                        // and the activities above it are closed.
                        closeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PopupMessage.this.startActivity(closeIntent);
                    }
                }
                PopupMessage.this.finish();
            }
        });

       if (buttonText != null)
           messageCloseButton.setText(buttonText);

        if (message != null)
            messageTextView.setText(message);

       if (messageImage != null)
        {
            final ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
            messageImageView = (ImageView) findViewById(R.id.messageImage);
            // The image extra is looked up as a drawable name in the app package, where
            // getIdentifier returns 0 if no such drawable exists; the same value then goes through
            // fixShoutomaticURLs and is loaded as an image address into the same view.
            final int imageResource = getResources().getIdentifier(messageImage, "drawable", "com.Fenmeno.shoutomatic");
            messageImageView.setImageResource(imageResource);
            imageLoader.displayImage(Utilities.fixShoutomaticURLs(messageImage), messageImageView);}
    }
}
