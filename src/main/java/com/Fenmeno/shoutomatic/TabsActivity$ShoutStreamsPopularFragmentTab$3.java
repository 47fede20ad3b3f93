/*
 * Adapter for the Popular tab that reads counts, items and rows directly from the tab's mShouts
 * list, so changes to that list show up once notifyDataSetChanged is called. Each row shows the
 * creator's name, the shout title and the avatar, with indicator icons hidden for a missing
 * location, image, redirect link or reply target.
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

class TabsActivity$ShoutStreamsPopularFragmentTab$3 extends BaseAdapter
{
  final TabsActivity.ShoutStreamsPopularFragmentTab tab;
  private final Context context;

  TabsActivity$ShoutStreamsPopularFragmentTab$3(TabsActivity.ShoutStreamsPopularFragmentTab tab, Context context) {
    super();
    this.tab = tab;
    this.context = context;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    LayoutInflater inflater = tab.getActivity().getLayoutInflater();
    // Every call inflates a fresh row, and the passed convertView goes unused.
    View v = inflater.inflate(R.layout.shoutstreams_activity_item, null);
    // The tab fields are overwritten for each row, so they only refer to the icons of the last row
    // built.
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
    // The shared ImageLoader is initialised here before displayImage loads the creator's avatar
    // URL into the row's thumbnail.
    imageLoader.init(ImageLoaderConfiguration.createDefault(this.context)); // Create configuration for ImageLoader
    imageLoader.displayImage(shout.getCreator().avatarURL, (ImageView)v.findViewById(R.id.userThumbnail));

    if (shout.mLocation == null) this.tab.locationIsActive.setVisibility(View.INVISIBLE);
    if (shout.mImage == null) this.tab.pictureIsActive.setVisibility(View.INVISIBLE);
    if ("null".equals(shout.mRedirectURL)) this.tab.shoutURLIsActive.setVisibility(View.INVISIBLE);
    if (shout.mReplyTo == null) this.tab.shoutReplyIsActive.setVisibility(View.INVISIBLE);

    return v;
  }

  public long getItemId(int position)
  {
    // Ids are list positions, so they change when mShouts is cleared and reloaded.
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
