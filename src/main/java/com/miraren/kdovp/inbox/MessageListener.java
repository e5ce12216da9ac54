/*
 * Callbacks for an inbox host; MessageAdapter calls only onMessageOpen, passing false.
 */
package com.miraren.kdovp.inbox;

import com.miraren.kdovp.models.Messages;

public interface MessageListener {
    void onMessageClick(Messages msg, int position);
    void onMessageOpen(Messages msg, int categoryId, boolean isAdvertisement);
}
