package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A social login linked to an account, e.g. provider "facebook". Serializable because Account
 * stores its social_auth list as a blob.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SocialAuth implements Serializable {

    String provider;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
