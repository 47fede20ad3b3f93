/*
 * Adapter for the Recent tab that takes its count, items and rows straight from the tab's mShouts
 * list, so list changes appear after notifyDataSetChanged. Each row shows the creator name, the
 * shout title and the avatar, and hides the icons for a missing location, image, redirect link or
 * reply target.
 */
package com.Fenmeno.shoutomatic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

class TabsActivity$ShoutStreamsRecentFragmentTab$3 extends BaseAdapter
{
  final TabsActivity.ShoutStreamsRecentFragmentTab tab;
  private final Context context;

  TabsActivity$ShoutStreamsRecentFragmentTab$3(TabsActivity.ShoutStreamsRecentFragmentTab tab, Context context) {
    super();
    this.tab = tab;
    this.context = context;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    LayoutInflater inflater = tab.getActivity().getLayoutInflater();
    // A fresh row is inflated on each call, and convertView is not reused.
    View v = inflater.inflate(R.layout.shoutstreams_activity_item, null);

    // These tab fields are replaced on every call and so end up holding only the icons of the row
    // built last.
    this.tab.locationIsActive = (ImageView)v.findViewById(R.id.locationIsActive);
    this.tab.pictureIsActive = (ImageView)v.findViewById(R.id.pictureIsActive);
    this.tab.shoutURLIsActive = (ImageView)v.findViewById(R.id.shoutURLIsActive);
    this.tab.shoutReplyIsActive = (ImageView)v.findViewById(R.id.shoutReplyIsActive);

    Shout shout = tab.mShouts.get(position);

    TextView nameView = (TextView)v.findViewById(R.id.name);
    nameView.setText(shout.getCreator().username);

    TextView titleView = (TextView)v.findViewById(R.id.title);
    titleView.setText(shout.mShoutName);

    ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
    imageLoader.init(ImageLoaderConfiguration.createDefault(this.context)); // Create configuration for ImageLoader
    imageLoader.displayImage(shout.getCreator().avatarURL, (ImageView)v.findViewById(R.id.userThumbnail));

    if (shout.mLocation == null) this.tab.locationIsActive.setVisibility(View.INVISIBLE);
    if (shout.mImage == null) this.tab.pictureIsActive.setVisibility(View.INVISIBLE);
    // Only the literal text "null" hides the link icon; a null reference does not match.
    if ("null".equals(shout.mRedirectURL)) this.tab.shoutURLIsActive.setVisibility(View.INVISIBLE);
    if (shout.mReplyTo == null) this.tab.shoutReplyIsActive.setVisibility(View.INVISIBLE);

    return v;
  }

  public long getItemId(int position)
  {
    // The id is the position itself, so ids shift whenever mShouts is cleared or reloaded.
    return position;
  }

  public Object getItem(int position)
  {
    return tab.mShouts.get(position);
  }

  public int getCount() {
    return tab.mShouts.size();
  }

}
