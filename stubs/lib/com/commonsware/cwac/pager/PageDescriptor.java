// Stand-in for the unavailable cwac-pager library (com.commonsware.cwac.pager), written from its callers.
package com.commonsware.cwac.pager;

public interface PageDescriptor {

    String getFragmentTag();

    String getTitle();

}
