/*
 * Looks up user-facing text by key from the roomeditor/roomeditor bundle, which is loaded once
 * when the class is first used.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class RoomEditorI18N
{
    private static final SafeBundle bundle = new SafeBundle("roomeditor/roomeditor");

    public static String get(String key)
    {
        return bundle.get(key);
    }
}
