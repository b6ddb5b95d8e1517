package com.ralrelin.digitokiql.iql.profile;

import com.ralrelin.digitokiql.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Picasso callback for a successful update and for the rejected-update reply. After the
 * offline-cache attempt it reloads the user's current picture URL from the network.
 */
public class ProfilePictureLoader implements Callback {
    public final EditProfile profile;

    public ProfilePictureLoader(EditProfile profile) {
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

    /**
     * On a cache miss it loads from the network, showing the bundled avatar until the image
     * arrives.
     */
    @Override
    public void onError(Exception e) {
        Picasso.get()
                .load(this.profile.user.getProfilePicture())
                .placeholder(R.drawable.avtar)
                .into(this.profile.profilepic);
    }
}
