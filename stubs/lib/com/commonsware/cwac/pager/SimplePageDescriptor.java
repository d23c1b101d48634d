// Stand-in for the unavailable cwac-pager library (com.commonsware.cwac.pager), written from its callers.
package com.commonsware.cwac.pager;

public class SimplePageDescriptor implements PageDescriptor {

    private final String tag;
    private final String title;

    public SimplePageDescriptor(String tag, String title) {
        this.tag = tag;
        this.title = title;
    }

    @Override
    public String getFragmentTag() {
        return tag;
    }

    @Override
    public String getTitle() {
        return title;
    }

}
