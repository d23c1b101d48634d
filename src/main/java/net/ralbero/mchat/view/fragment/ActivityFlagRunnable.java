package net.ralbero.mchat.view.fragment;

import net.ralbero.mchat.view.mChatView;

/**
 * Enables or disables swiping on the activity hosting the fragment.
 */
class ActivityFlagRunnable implements Runnable {
    ChannelFragment owner;
    boolean enabled;

    @Override
    public void run() {
        ((mChatView)owner.getActivity()).setSwipeEnabled(enabled);
    }
}
