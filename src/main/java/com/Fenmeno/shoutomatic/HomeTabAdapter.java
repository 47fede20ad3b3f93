/*
 * Produces the home tab's list rows directly from the tab's mShouts list, so additions by the home
 * response handler and clears by its refresh listener show after notifyDataSetChanged. Each row
 * holds the creator's username, the shout title and an avatar image. Each of four indicator icons
 * is hidden when the shout lacks the data it marks: location, image, redirect link or reply
 * target.
 */
package com.Fenmeno.shoutomatic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.TabsActivity.ShoutStreamsHomeFragmentTab;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

class HomeTabAdapter extends BaseAdapter {
    //reference to the owning tab
    final ShoutStreamsHomeFragmentTab outerTab;

    private final Context curContext;

    HomeTabAdapter(ShoutStreamsHomeFragmentTab fragmentTab, Context c){
        outerTab = fragmentTab;
        curContext = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = outerTab.getActivity().getLayoutInflater().inflate(R.layout.shoutstreams_activity_item, null);
        // The tab's indicator fields are reassigned on every call and so end up pointing at the
        // last row's icons.
        outerTab.locationIsActive = (ImageView) v.findViewById(R.id.locationIsActive);
        outerTab.pictureIsActive = (ImageView) v.findViewById(R.id.pictureIsActive);
        outerTab.shoutURLIsActive = (ImageView) v.findViewById(R.id.shoutURLIsActive);
        outerTab.shoutReplyIsActive = (ImageView) v.findViewById(R.id.shoutReplyIsActive);
        // Positions run from 0 to getCount() minus one, both read from mShouts.
        Shout curShout = outerTab.mShouts.get(position);
        TextView name = (TextView) v.findViewById(R.id.name);
        name.setText(curShout.getCreator().username);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(curShout.mShoutName);
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(curContext));
        // The image loader fetches the avatar by URL and sets it on userThumbnail.
        imageLoader.displayImage(
                curShout.getCreator().avatarURL,(ImageView) v.findViewById(R.id.userThumbnail));
        if(curShout.mLocation == null){
            outerTab.locationIsActive.setVisibility(View.INVISIBLE);
        }
        if(curShout.mImage == null){
            outerTab.pictureIsActive.setVisibility(View.INVISIBLE);
        }
        // A Java null redirect URL does not match the text "null", so its icon stays visible.
        if("null".equals(curShout.mRedirectURL)){
            outerTab.shoutURLIsActive.setVisibility(View.INVISIBLE);
        }
        if(curShout.mReplyTo == null){
            outerTab.shoutReplyIsActive.setVisibility(View.INVISIBLE);
        }
        return v;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public Object getItem(int position) {
        return outerTab.mShouts.get(position);
    }
    @Override
    public int getCount() {
        return outerTab.mShouts.size();
    }
}
