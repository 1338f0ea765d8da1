/*
 * Holds a photo reference in one of two shapes: a uri and timestamp, or a timestamp with label,
 * photo and thumbnail. Fields a constructor does not set stay null.
 */
package com.prirovo.pressdemo.DataTypes;

public class Photo
{
    public String uri;
    public long timestamp;
    public String label;
    public String photo;
    public String thumbnail;

    public Photo(long timestamp, String label, String photo, String thumbnail)
    {
        this.timestamp = timestamp;
        this.label = label;
        this.photo = photo;
        this.thumbnail = thumbnail;
    }

    public Photo(String uri, long timestamp)
    {
        this.uri = uri;
        this.timestamp = timestamp;
    }

}
