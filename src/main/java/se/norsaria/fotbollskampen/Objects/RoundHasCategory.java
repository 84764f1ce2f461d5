package se.norsaria.fotbollskampen.Objects;

import com.j256.ormlite.field.DatabaseField;

/**
 * Links a round to a category offered in it, one row per pair.
 */
public class RoundHasCategory {

    @DatabaseField(generatedId = true)
    int id;
    @DatabaseField
    int round;
    @DatabaseField
    int category;
}
