// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (Firebase Dynamic Links), which is not
// served to this build. No network: the short link is a link on the long link's own host whose
// path is a short code derived from the whole long link. A long link without a host fails.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DynamicLink {

    private DynamicLink() {
    }

    public static final class Builder {
        private Uri longLink;

        Builder() {
        }

        @NonNull
        public Builder setLongLink(@NonNull Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        @NonNull
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (longLink == null || longLink.getHost() == null || longLink.getHost().isEmpty()) {
                return Tasks.forException(new IllegalArgumentException("No long link with a host"));
            }
            final Uri shortLink = new Uri.Builder()
                    .scheme(longLink.getScheme())
                    .encodedAuthority(longLink.getEncodedAuthority())
                    .appendPath(shortCode(longLink.toString()))
                    .build();
            return Tasks.forResult(() -> shortLink);
        }

        private static String shortCode(String link) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(link.getBytes(StandardCharsets.UTF_8));
                String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 10; i++) {
                    sb.append(chars.charAt((digest[i] & 0xff) % chars.length()));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
