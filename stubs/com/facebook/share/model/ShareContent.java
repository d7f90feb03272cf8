// Stand-in for the Facebook SDK (not served): what a share or message dialog shows.
package com.facebook.share.model;

public abstract class ShareContent {
}
