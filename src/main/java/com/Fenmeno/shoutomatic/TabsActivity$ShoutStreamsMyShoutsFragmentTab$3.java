/*
 * Supplies the My Shouts list rows by reading straight from the tab's shared mShouts list, so the
 * count, items and rows follow whatever that list holds when the list view asks. getView builds
 * each row with the creator name, shout title and avatar, and hides the indicator icons for fields
 * the shout lacks. The response handler fills mShouts and calls notifyDataSetChanged, which makes
 * the list query this adapter again.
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

class TabsActivity$ShoutStreamsMyShoutsFragmentTab$3 extends BaseAdapter
{
  final TabsActivity.ShoutStreamsMyShoutsFragmentTab tab;
  private final Context context;

  TabsActivity$ShoutStreamsMyShoutsFragmentTab$3(TabsActivity.ShoutStreamsMyShoutsFragmentTab tab, Context context) {
    super();
    this.tab = tab;
    this.context = context;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {

    // A new row is inflated on every call and convertView is not reused, so each position gets its
    // own view tree.
    LayoutInflater inflater = tab.getActivity().getLayoutInflater();
    View v = inflater.inflate(R.layout.shoutstreams_activity_item, null);
    // These assignments store the icons of the row being built on the tab itself, so after each
    // call the tab fields point at the icons of the most recently built row.
    this.tab.locationIsActive = (ImageView)v.findViewById(R.id.locationIsActive);
    this.tab.pictureIsActive = (ImageView)v.findViewById(R.id.pictureIsActive);
    this.tab.shoutURLIsActive = (ImageView)v.findViewById(R.id.shoutURLIsActive);
    this.tab.shoutReplyIsActive = (ImageView)v.findViewById(R.id.shoutReplyIsActive);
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
    // The redirect check matches the text "null", not a null reference, so only that string hides
    // the link icon.
    if ("null".equals(shout.mRedirectURL)) this.tab.shoutURLIsActive.setVisibility(View.INVISIBLE);
    if (shout.mReplyTo == null) this.tab.shoutReplyIsActive.setVisibility(View.INVISIBLE);

    return v;
  }

  public long getItemId(int position)
  {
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
