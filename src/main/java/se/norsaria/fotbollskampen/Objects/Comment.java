package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * A match comment from the session server, stored one row per comment. Stored rows get the id
 * "<session id>-<index>" and the session id, so they can be listed per session.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment {

    @DatabaseField(id = true)
    String id;
    @DatabaseField
    String session;
    /**
     * The user id of the player who wrote the comment.
     */
    @DatabaseField
    int author;
    @DatabaseField
    String content;
    @DatabaseField
    Date created;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public int getAuthor() {
        return author;
    }

    public void setAuthor(int author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
