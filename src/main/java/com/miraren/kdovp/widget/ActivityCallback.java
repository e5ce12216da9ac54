package com.miraren.kdovp.widget;

/**
 * Implemented by a screen that hosts web pages with URL commands. UrlCommandHandler reports here
 * when a command it ran for that screen has finished on the server: action is "Add"/"Remove"
 * (short list) or "Give Wish", id is the profile or wish it was run for, so the screen can update
 * the page it shows.
 */
public interface ActivityCallback {
    void onActionCompleted(String action, long id);
}
