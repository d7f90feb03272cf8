/*
 * Holds one live event's id, title, description, ingestion address, watch URL and thumbnail URL as
 * plain strings with getters and setters; FacebookManager reads the instance that ShareFacebook
 * exposes to start a push and to answer key lookups.
 */
package com.privotix.unityplugin;

public class FbEventData
{
    /**
     * Fields start empty, so an event that was never filled reads as "" rather than null until a
     * setter runs.
     */
    private String mId = "";
    private String mTitle = "";
    private String mDescription = "";
    private String mIngestionAddress = "";
    private String mWatchUrl = "";
    private String mThumbUrl = "";

    /**
     * Returns every field to "", the same as a new instance.
     */
    public void reset()
    {
        mId = "";
        mTitle = "";
        mDescription = "";
        mIngestionAddress = "";
        mWatchUrl = "";
        mThumbUrl = "";
    }

    public void setId(String id)
    {
        mId = id;
    }

    public String getId()
    {
        return mId;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setIngestionAddress(String ingestionAddress)
    {
        mIngestionAddress = ingestionAddress;
    }

    public String getIngestionAddress()
    {
        return mIngestionAddress;
    }

    public void setWatchUrl(String watchUrl)
    {
        mWatchUrl = watchUrl;
    }

    public String getWatchUrl()
    {
        return mWatchUrl;
    }

    public void setThumbUrl(String thumbUrl)
    {
        mThumbUrl = thumbUrl;
    }

    public String getThumbUrl()
    {
        return mThumbUrl;
    }
}
