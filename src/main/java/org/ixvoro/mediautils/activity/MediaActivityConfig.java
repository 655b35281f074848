/*
 * Holds static settings shared by other classes, an async flag and the base save name, with empty
 * IActivity hooks.
 */
package org.ixvoro.mediautils.activity;

import org.ixvoro.mediautils.useless.IActivity;

public class MediaActivityConfig implements IActivity {
    public static boolean asyncEnabled = false;


    public static String saveName = "MP3Editor";


    @Override
    public void iaa() {

    }

    @Override
    public void iab() {

    }

    @Override
    public void iac() {

    }
}
