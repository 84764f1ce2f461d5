package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * A premium product from the store list. The first identifier is the Play product id;
 * badge_image_name is PremiumLevel1, PremiumLevel2 or PremiumLevel3 and color a "#RRGGBB" string.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StoreObject {

    ArrayList<String> identifiers;
    String badge_image_name;
    String color;

    public ArrayList<String> getIdentifiers() {
        return identifiers;
    }

    public void setIdentifiers(ArrayList<String> identifiers) {
        this.identifiers = identifiers;
    }

    public String getBadge_image_name() {
        return badge_image_name;
    }

    public void setBadge_image_name(String badge_image_name) {
        this.badge_image_name = badge_image_name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
