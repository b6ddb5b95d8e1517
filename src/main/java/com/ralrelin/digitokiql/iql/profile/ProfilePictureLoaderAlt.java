package com.ralrelin.digitokiql.iql.profile;

import com.ralrelin.digitokiql.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Picasso callback for the rejected-update reply. After the offline-cache load it reloads the
 * user's current picture from the network.
 */
public class ProfilePictureLoaderAlt implements Callback {
    public final EditProfile profile;

    public ProfilePictureLoaderAlt(EditProfile profile) {
        this.profile = profile;
    }

    /**
     * onSuccess reloads without a placeholder, so the cached image stays visible while the refresh
     * loads.
     */
    @Override
    public void onSuccess() {
        Picasso.get()
                .load(this.profile.user.getProfilePicture())
                .into(this.profile.profilepic);
    }

    @Override
    public void onError(Exception e) {
        Picasso.get()
                .load(this.profile.user.getProfilePicture())
                .placeholder(R.drawable.avtar)
                .into(this.profile.profilepic);
    }
}
