/*
 * Holds one list entry in final fields; the constructor turns each null argument into an empty
 * string, so no field is null and callers can test isEmpty(). MoviesRepository stores a movie's
 * trailer URL in streamUrl and its cover in thumbnail.
 */
package com.dalbeto.player;

/**
 * Item da lista: id, título, stream, categoria, miniatura, descrição.
 */
public final class TvChannel {
    public final String id;
    public final String title;
    public final String streamUrl;
    public final String category;
    public final String thumbnail;
    public final String description;

    public TvChannel(String id, String title, String streamUrl, String category, String thumbnail, String description) {
        this.id = id != null ? id : "";
        this.title = title != null ? title : "";
        this.streamUrl = streamUrl != null ? streamUrl : "";
        this.category = category != null ? category : "";
        this.thumbnail = thumbnail != null ? thumbnail : "";
        this.description = description != null ? description : "";
    }
}
