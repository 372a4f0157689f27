// Stand-in for the Google Drive Android API's query Filter (see com.google.android.gms.drive.Drive).
// matches is the stand-in's own: the local Drive tests each file's metadata with it.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {

    boolean matches(Metadata metadata);
}
